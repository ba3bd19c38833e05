// Stand-in for Sodium's OptionStorage: holds the data options bind to and saves it when changes are applied.
package me.jellysquid.mods.sodium.client.gui.options.storage;

public interface OptionStorage<T> {
	T getData();

	void save();
}
