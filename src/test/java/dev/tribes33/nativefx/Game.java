package dev.tribes33.nativefx;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import dev.tribes33.nativefx.render.NativeFxRenderer;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The example host, started once for all tests as Main starts it, and the settings and frames the tests use. */
final class Game {
	/**
	 * The settings file the mods read and write, relative to the working directory.
	 */
	static final Path CONFIG_FILE = Path.of("config", "nativefx.properties");
	static final class_310 CLIENT;
	private static final Properties DEFAULTS = new Properties();

	static {
		try {
			// The file is removed before the mods start, so the file saved below, and so DEFAULTS,
			// cannot hold settings from an earlier run.
			Files.deleteIfExists(CONFIG_FILE);
			CLIENT = class_310.open(480, 270);
			Main.startMods();
			// Writes the freshly started settings out, so they can be read back as the properties
			// every test starts from.
			NativeFxConfig.INSTANCE.save();
			try (InputStream input = Files.newInputStream(CONFIG_FILE)) {
				DEFAULTS.load(input);
			}
		} catch (IOException | ReflectiveOperationException exception) {
			// A failure here fails class initialization, so every test that touches Game fails
			// with it.
			throw new IllegalStateException(exception);
		}
	}

	private Game() {
	}

	/** Loads a settings file of the defaults with every effect off, then the given key and value pairs. */
	static void settings(String... pairs) {
		Properties properties = new Properties();
		properties.putAll(DEFAULTS);
		// Every effect starts off, so a test turns on only the ones it names.
		for (String effect : new String[] {"aoEnabled", "bloomEnabled", "sharpeningEnabled", "colorGradingEnabled"}) {
			properties.setProperty(effect, "false");
		}
		// Pairs must have even length, or pairs[index + 1] throws; a repeated key keeps its last
		// value.
		for (int index = 0; index < pairs.length; index += 2) {
			properties.setProperty(pairs[index], pairs[index + 1]);
		}
		try (OutputStream output = Files.newOutputStream(CONFIG_FILE)) {
			properties.store(output, null);
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
		// The config is loaded before the renderer is told, so the renderer sees the new values.
		NativeFxConfig.INSTANCE.load();
		NativeFxRenderer.INSTANCE.onSettingsApplied();
	}

	/** One frame through START and END, as the game draws it. */
	static BufferedImage frame() {
		CLIENT.render(true);
		return CLIENT.readPixels();
	}

	/** The world as drawn, without START and END. */
	static BufferedImage drawn() {
		CLIENT.drawWorld();
		return CLIENT.readPixels();
	}

	static int[] rgb(BufferedImage image) {
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	/** Red + green + blue of a pixel. */
	static int brightness(BufferedImage image, int x, int y) {
		int rgb = image.getRGB(x, y);
		// Ranges from 0 to 765; alpha is ignored.
		return (rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF);
	}

	/** Where a point of the world lands on the screen, as image x and y. */
	static int[] screen(float x, float y, float z) {
		Vector3f window = CLIENT.projection.mul(CLIENT.view, new Matrix4f())
				.project(x, y, z, new int[] {0, 0, 480, 270}, new Vector3f());
		// Window y counts up from the bottom and image rows count down, so window y 0 becomes row
		// 269 of 270.
		return new int[] {Math.round(window.x), 269 - Math.round(window.y)};
	}
}
