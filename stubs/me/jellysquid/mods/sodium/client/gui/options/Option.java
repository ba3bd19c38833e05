// Stand-in for Sodium's Option: one setting on a video settings page.
package me.jellysquid.mods.sodium.client.gui.options;

import java.util.function.Supplier;

import me.jellysquid.mods.sodium.client.gui.options.storage.OptionStorage;
import net.minecraft.class_2561;

public interface Option<T> {
	class_2561 getName();

	T getValue();

	void setValue(T value);

	void applyChanges();

	OptionStorage<?> getStorage();

	/** The control, which shows the option's current value. */
	Supplier<class_2561> getControl();
}
