// Stand-in for Sodium's TickBoxControl: shows a boolean option as On or Off.
package me.jellysquid.mods.sodium.client.gui.options.control;

import java.util.function.Supplier;

import me.jellysquid.mods.sodium.client.gui.options.Option;
import net.minecraft.class_2561;

public final class TickBoxControl implements Supplier<class_2561> {
	private final Option<Boolean> option;

	public TickBoxControl(Option<Boolean> option) {
		this.option = option;
	}

	@Override
	public class_2561 get() {
		return class_2561.method_43470(option.getValue() ? "On" : "Off");
	}
}
