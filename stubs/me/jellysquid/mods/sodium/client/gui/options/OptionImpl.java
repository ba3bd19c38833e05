// Stand-in for Sodium's OptionImpl: an option bound to a field of its storage's data through a getter and a setter.
package me.jellysquid.mods.sodium.client.gui.options;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import me.jellysquid.mods.sodium.client.gui.options.storage.OptionStorage;
import net.minecraft.class_2561;

public final class OptionImpl<S, T> implements Option<T> {
	private final OptionStorage<S> storage;
	private class_2561 name;
	private BiConsumer<S, T> setter;
	private Function<S, T> getter;
	private Supplier<class_2561> control;
	private T modifiedValue;

	private OptionImpl(OptionStorage<S> storage) {
		this.storage = storage;
	}

	public static <S, T> Builder<S, T> createBuilder(Class<T> type, OptionStorage<S> storage) {
		return new Builder<>(new OptionImpl<>(storage));
	}

	@Override
	public class_2561 getName() {
		return name;
	}

	@Override
	public T getValue() {
		return modifiedValue != null ? modifiedValue : getter.apply(storage.getData());
	}

	@Override
	public void setValue(T value) {
		modifiedValue = value;
	}

	@Override
	public void applyChanges() {
		if (modifiedValue != null) {
			setter.accept(storage.getData(), modifiedValue);
			modifiedValue = null;
		}
	}

	@Override
	public OptionStorage<?> getStorage() {
		return storage;
	}

	@Override
	public Supplier<class_2561> getControl() {
		return control;
	}

	public static final class Builder<S, T> {
		private final OptionImpl<S, T> option;
		private Function<OptionImpl<S, T>, ? extends Supplier<class_2561>> control;

		private Builder(OptionImpl<S, T> option) {
			this.option = option;
		}

		public Builder<S, T> setName(class_2561 name) {
			option.name = name;
			return this;
		}

		/** The host shows no tooltips. */
		public Builder<S, T> setTooltip(class_2561 tooltip) {
			return this;
		}

		public Builder<S, T> setBinding(BiConsumer<S, T> setter, Function<S, T> getter) {
			option.setter = setter;
			option.getter = getter;
			return this;
		}

		/** The host neither shows the impact nor greys options out. */
		public Builder<S, T> setImpact(OptionImpact impact) {
			return this;
		}

		public Builder<S, T> setEnabled(boolean enabled) {
			return this;
		}

		public Builder<S, T> setControl(Function<OptionImpl<S, T>, ? extends Supplier<class_2561>> control) {
			this.control = control;
			return this;
		}

		/**
		 * Unlike Sodium's builder, which rejects a missing name, binding or control, this build
		 * checks nothing; without setControl it fails with a NullPointerException on the null
		 * control function.
		 */
		public OptionImpl<S, T> build() {
			option.control = control.apply(option);
			return option;
		}
	}
}
