// Stand-in for Sodium's ControlValueFormatter: turns a slider's value into the text it shows.
package me.jellysquid.mods.sodium.client.gui.options.control;

import net.minecraft.class_2561;

public interface ControlValueFormatter {
	class_2561 format(int value);
}
