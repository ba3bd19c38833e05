// Stand-in for Sodium's SliderControl: shows an integer option through its formatter.
package me.jellysquid.mods.sodium.client.gui.options.control;

import java.util.function.Supplier;

import me.jellysquid.mods.sodium.client.gui.options.Option;
import net.minecraft.class_2561;

public final class SliderControl implements Supplier<class_2561> {
	private final Option<Integer> option;
	private final ControlValueFormatter formatter;

	/** The host has no slider to drag, so the range and step are not kept. */
	public SliderControl(Option<Integer> option, int min, int max, int interval, ControlValueFormatter formatter) {
		this.option = option;
		this.formatter = formatter;
	}

	@Override
	public class_2561 get() {
		return formatter.format(option.getValue());
	}
}
