/*
 * Checks the client's wiring against the stub host: one listener each for the options page and
 * both world events, how the config clamps, saves and reloads, and what the Sodium page shows and
 * writes. Each test first calls Game.settings, which rewrites the config file from the defaults
 * captured at start, so results do not hang on test order.
 */
package dev.tribes33.nativefx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.jellysquid.mods.sodium.client.gui.options.Option;
import me.jellysquid.mods.sodium.client.gui.options.OptionGroup;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import toni.sodiumoptionsapi.api.OptionGUIConstruction;

class NativeFxClientTest {
	private static final NativeFxConfig CONFIG = NativeFxConfig.INSTANCE;

	@Test
	void startRegistersTheOptionsPageAndBothWorldHooks() {
		// The first use of Game runs its static start, which calls the entrypoints once; a count
		// of one per event shows no hook is added twice.
		Game.settings();
		assertEquals(1, OptionGUIConstruction.EVENT.listeners().size());
		assertEquals(1, WorldRenderEvents.START.listeners().size());
		assertEquals(1, WorldRenderEvents.END.listeners().size());
	}

	@Test
	void loadClampsOutOfRangeNumbersAndKeepsDefaultsForUnreadableOnes() {
		Game.settings();
		// Worked: 500 is clamped down to 96, -300 up to -100, and the unparsable "many" keeps the
		// default 4.
		Game.settings("aoRadiusPixels", "500", "vibrancePercent", "-300", "bloomLevels", "many");
		assertEquals(96, CONFIG.aoRadiusPixels);
		assertEquals(-100, CONFIG.vibrancePercent);
		assertEquals(4, CONFIG.bloomLevels);
	}

	@Test
	void saveThenLoadGivesTheValuesBack() {
		Game.settings();
		CONFIG.aoEnabled = true;
		CONFIG.sharpeningMethod = 0;
		CONFIG.tintPercent = -40;
		CONFIG.save();
		// The fields change after save, so only a real reload from the file can bring the saved
		// values back.
		CONFIG.aoEnabled = false;
		CONFIG.sharpeningMethod = 1;
		CONFIG.tintPercent = 0;
		CONFIG.load();
		assertTrue(CONFIG.aoEnabled);
		assertEquals(0, CONFIG.sharpeningMethod);
		assertEquals(-40, CONFIG.tintPercent);
	}

	@Test
	void pageShowsFiveGroupsOfTwentyOptionsAndApplyingWritesTheFile() throws IOException {
		Game.settings("aoEnabled", "true");
		List<OptionPage> pages = Main.videoSettingsPages();
		assertEquals("NativeFX", pages.get(0).name().toString());
		assertEquals(5, pages.get(0).groups().size());
		Main.apply(pages, "AO Bilateral Blur", "0");
		Main.apply(pages, "Bloom Radius", "1");
		Main.apply(pages, "Exposure", "50");
		Main.apply(pages, "Tint", "20");
		// Keyed by name, so a repeated option name would leave fewer than 20 entries.
		Map<String, String> shown = new LinkedHashMap<>();
		for (OptionGroup group : pages.get(0).groups()) {
			for (Option<?> option : group.options()) {
				shown.put(option.getName().toString(), option.getControl().get().toString());
			}
		}
		assertEquals(20, shown.size());
		assertEquals("On", shown.get("GTAO"));
		assertEquals("Off", shown.get("AO Bilateral Blur"));
		assertEquals("1 level", shown.get("Bloom Radius"));
		// Not applied above; it comes from the defaults captured at start.
		assertEquals("RCAS", shown.get("Sharpening Method"));
		assertEquals("+0.50 EV", shown.get("Exposure"));
		assertEquals("+20%", shown.get("Tint"));
		// Main.apply ends with the storage's save, which must reach the config file.
		assertTrue(Files.readString(Game.CONFIG_FILE).contains("exposurePercent=50"));
	}
}
