// Stand-in for Sodium's OptionGroup: the options of one box on a page.
package me.jellysquid.mods.sodium.client.gui.options;

import com.google.common.collect.ImmutableList;

public record OptionGroup(ImmutableList<Option<?>> options) {
	public static Builder createBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private final ImmutableList.Builder<Option<?>> options = ImmutableList.builder();

		public Builder add(Option<?> option) {
			options.add(option);
			return this;
		}

		public OptionGroup build() {
			return new OptionGroup(options.build());
		}
	}
}
