// Stand-in for Minecraft's launcher with Fabric Loader and Sodium in it: does the host's part for NativeFX and no
// more. Opens the client, calls the client entrypoints of fabric.mod.json, builds and prints the video settings
// pages, applies "Option Name=value" arguments as Sodium's Apply button does, draws a few frames and saves the
// last one in screenshots/. Run it in the game's run directory.
package net.minecraft.client.main;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import me.jellysquid.mods.sodium.client.gui.options.Option;
import me.jellysquid.mods.sodium.client.gui.options.OptionGroup;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;
import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_310;
import toni.sodiumoptionsapi.api.OptionGUIConstruction;

public final class Main {
	private Main() {
	}

	public static void main(String[] args) throws Exception {
		class_310 client = class_310.open(480, 270);
		startMods();
		List<OptionPage> pages = videoSettingsPages();
		for (OptionPage page : pages) {
			System.out.println("Video settings page: " + page.name());
			for (int group = 0; group < page.groups().size(); group++) {
				System.out.println("  Group " + (group + 1));
				for (Option<?> option : page.groups().get(group).options()) {
					System.out.println("    " + option.getName() + ": " + option.getControl().get());
				}
			}
		}
		for (String argument : args) {
			int separator = argument.indexOf('=');
			Option<?> option = apply(pages, argument.substring(0, separator), argument.substring(separator + 1));
			System.out.println("Applied " + option.getName() + ": " + option.getControl().get());
		}
		for (int frame = 0; frame < 3; frame++) {
			client.render(true);
		}
		System.out.println("Saved screenshot as " + client.saveScreenshot(Path.of("screenshots")));
		client.close();
	}

	/** Calls the client entrypoints that fabric.mod.json names, as Fabric Loader does. */
	public static void startMods() throws ReflectiveOperationException, IOException {
		try (Reader reader = new InputStreamReader(Main.class.getClassLoader().getResourceAsStream("fabric.mod.json"),
				StandardCharsets.UTF_8)) {
			for (JsonElement entrypoint : JsonParser.parseReader(reader).getAsJsonObject()
					.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
				((ClientModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance())
						.onInitializeClient();
			}
		}
	}

	/** Builds the video settings pages as Sodium does, with the pages that the Options API's listeners add. */
	public static List<OptionPage> videoSettingsPages() {
		List<OptionPage> pages = new ArrayList<>();
		OptionGUIConstruction.EVENT.listeners().forEach(listener -> listener.onGroupConstruction(pages));
		return pages;
	}

	/** Sets the named option, then applies it and saves its storage as Sodium's Apply button does. */
	@SuppressWarnings("unchecked")
	public static Option<?> apply(List<OptionPage> pages, String name, String value) {
		for (OptionPage page : pages) {
			for (OptionGroup group : page.groups()) {
				for (Option<?> candidate : group.options()) {
					if (candidate.getName().toString().equals(name)) {
						Option<Object> option = (Option<Object>) candidate;
						option.setValue(option.getValue() instanceof Boolean
								? (Object) ("on".equalsIgnoreCase(value) || Boolean.parseBoolean(value))
								: (Object) Integer.valueOf(value.trim()));
						option.applyChanges();
						option.getStorage().save();
						return option;
					}
				}
			}
		}
		throw new IllegalArgumentException("No option named " + name);
	}
}
