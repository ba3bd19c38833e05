// Stand-in for Sodium's OptionPage: a named page of option groups in the video settings.
package me.jellysquid.mods.sodium.client.gui.options;

import com.google.common.collect.ImmutableList;

import net.minecraft.class_2561;

public record OptionPage(class_2561 name, ImmutableList<OptionGroup> groups) {
}
