/*
 * Holds the PostFX settings in one mutable singleton whose public fields are read and written
 * directly by the options page and the renderer. load fills each field from the properties file.
 * It keeps the current value whenever a key is missing or unparsable, and clamps integers to fixed
 * ranges. save writes every field back and then tells the renderer to apply them. The float
 * accessors turn stored percentages into factors by dividing by 100.
 */
package dev.tribes33.nativefx;

import dev.tribes33.nativefx.render.NativeFxRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * PostFX settings, persisted in config/nativefx.properties. Loaded values are
 * clamped to their allowed ranges.
 */
public final class NativeFxConfig {
	/**
	 * The one shared instance, made possible by the private constructor; the field defaults below
	 * hold until load runs.
	 */
	public static final NativeFxConfig INSTANCE = new NativeFxConfig();
	/**
	 * This path is relative, so it resolves against the process working directory.
	 */
	private static final Path CONFIG_PATH = Path.of("config", "nativefx.properties");

	public boolean enabled = true;
	public boolean aoEnabled = true;
	public int aoStrengthPercent = 170;
	public int aoRadiusPixels = 48;
	public int aoBlurRadius = 3;
	public boolean bloomEnabled = true;
	public int bloomStrengthPercent = 65;
	public int bloomThresholdPercent = 68;
	public int bloomLevels = 4;
	public int bloomSoftKneePercent = 18;
	public boolean sharpeningEnabled = true;
	public int sharpeningMethod = 1; // 0 = CAS, 1 = AMD FidelityFX RCAS.
	public int sharpnessPercent = 32;
	public boolean colorGradingEnabled = true;
	public int saturationPercent = 100;
	public int vibrancePercent = 0;
	public int contrastPercent = 100;
	public int exposurePercent = 0;
	public int temperaturePercent = 0;
	public int tintPercent = 0;

	private NativeFxConfig() {
	}

	/**
	 * When the file is absent or unreadable, the Properties object stays empty or partial. Each
	 * missing key then falls back to the field's current value, so calling load again does not
	 * restore the declared defaults for missing keys.
	 */
	public void load() {
		Properties properties = new Properties();
		if (Files.isRegularFile(CONFIG_PATH)) {
			try (InputStream input = Files.newInputStream(CONFIG_PATH)) {
				properties.load(input);
			} catch (IOException exception) {
				NativeFxRenderer.log("Could not read config; using defaults: " + exception.getMessage());
			}
		}
		enabled = bool(properties, "enabled", enabled);
		aoEnabled = bool(properties, "aoEnabled", aoEnabled);
		aoStrengthPercent = integer(properties, "aoStrengthPercent", aoStrengthPercent, 0, 300);
		aoRadiusPixels = integer(properties, "aoRadiusPixels", aoRadiusPixels, 4, 96);
		aoBlurRadius = integer(properties, "aoBlurRadius", aoBlurRadius, 0, 4);
		bloomEnabled = bool(properties, "bloomEnabled", bloomEnabled);
		bloomStrengthPercent = integer(properties, "bloomStrengthPercent", bloomStrengthPercent, 0, 200);
		bloomThresholdPercent = integer(properties, "bloomThresholdPercent", bloomThresholdPercent, 0, 100);
		bloomLevels = integer(properties, "bloomLevels", bloomLevels, 1, 4);
		bloomSoftKneePercent = integer(properties, "bloomSoftKneePercent", bloomSoftKneePercent, 0, 50);
		sharpeningEnabled = bool(properties, "sharpeningEnabled", sharpeningEnabled);
		sharpeningMethod = integer(properties, "sharpeningMethod", sharpeningMethod, 0, 1);
		sharpnessPercent = integer(properties, "sharpnessPercent", sharpnessPercent, 0, 100);
		colorGradingEnabled = bool(properties, "colorGradingEnabled", colorGradingEnabled);
		saturationPercent = integer(properties, "saturationPercent", saturationPercent, 0, 200);
		vibrancePercent = integer(properties, "vibrancePercent", vibrancePercent, -100, 100);
		contrastPercent = integer(properties, "contrastPercent", contrastPercent, 50, 150);
		exposurePercent = integer(properties, "exposurePercent", exposurePercent, -100, 100);
		temperaturePercent = integer(properties, "temperaturePercent", temperaturePercent, -100, 100);
		tintPercent = integer(properties, "tintPercent", tintPercent, -100, 100);
	}

	/**
	 * Values are written exactly as they sit in the fields, without clamping; load clamps them on
	 * the next read.
	 */
	public void save() {
		Properties properties = new Properties();
		properties.setProperty("enabled", Boolean.toString(enabled));
		properties.setProperty("aoEnabled", Boolean.toString(aoEnabled));
		properties.setProperty("aoStrengthPercent", Integer.toString(aoStrengthPercent));
		properties.setProperty("aoRadiusPixels", Integer.toString(aoRadiusPixels));
		properties.setProperty("aoBlurRadius", Integer.toString(aoBlurRadius));
		properties.setProperty("bloomEnabled", Boolean.toString(bloomEnabled));
		properties.setProperty("bloomStrengthPercent", Integer.toString(bloomStrengthPercent));
		properties.setProperty("bloomThresholdPercent", Integer.toString(bloomThresholdPercent));
		properties.setProperty("bloomLevels", Integer.toString(bloomLevels));
		properties.setProperty("bloomSoftKneePercent", Integer.toString(bloomSoftKneePercent));
		properties.setProperty("sharpeningEnabled", Boolean.toString(sharpeningEnabled));
		properties.setProperty("sharpeningMethod", Integer.toString(sharpeningMethod));
		properties.setProperty("sharpnessPercent", Integer.toString(sharpnessPercent));
		properties.setProperty("colorGradingEnabled", Boolean.toString(colorGradingEnabled));
		properties.setProperty("saturationPercent", Integer.toString(saturationPercent));
		properties.setProperty("vibrancePercent", Integer.toString(vibrancePercent));
		properties.setProperty("contrastPercent", Integer.toString(contrastPercent));
		properties.setProperty("exposurePercent", Integer.toString(exposurePercent));
		properties.setProperty("temperaturePercent", Integer.toString(temperaturePercent));
		properties.setProperty("tintPercent", Integer.toString(tintPercent));
		try {
			// Creates the config directory if needed. The renderer is notified only after the file
			// is fully written, so a failed write just logs and leaves the renderer unnotified.
			Files.createDirectories(CONFIG_PATH.getParent());
			try (OutputStream output = Files.newOutputStream(CONFIG_PATH)) {
				properties.store(output, "NativeFX settings");
			}
			NativeFxRenderer.INSTANCE.onSettingsApplied();
		} catch (IOException exception) {
			NativeFxRenderer.log("Could not save config: " + exception.getMessage());
		}
	}

	/**
	 * True only when the master switch is on and at least one of the four effect switches is on;
	 * for example, enabled with all four off returns false.
	 */
	public boolean hasAnyEffect() {
		return enabled && (aoEnabled || bloomEnabled || sharpeningEnabled || colorGradingEnabled);
	}

	/**
	 * Converts percent to a factor: the default 170 gives 1.7.
	 */
	public float aoStrength() {
		return aoStrengthPercent / 100.0F;
	}

	public float bloomStrength() {
		return bloomStrengthPercent / 100.0F;
	}

	public float bloomThreshold() {
		return bloomThresholdPercent / 100.0F;
	}

	public float bloomSoftKnee() {
		return bloomSoftKneePercent / 100.0F;
	}

	public float sharpness() {
		return sharpnessPercent / 100.0F;
	}

	public float saturation() {
		return saturationPercent / 100.0F;
	}

	public float vibrance() {
		return vibrancePercent / 100.0F;
	}

	public float contrast() {
		return contrastPercent / 100.0F;
	}

	/**
	 * Stores EV in hundredths, so 100 gives 1.0 EV and -50 gives -0.5 EV, matching the options
	 * page label.
	 */
	public float exposureEv() {
		return exposurePercent / 100.0F;
	}

	public float temperature() {
		return temperaturePercent / 100.0F;
	}

	public float tint() {
		return tintPercent / 100.0F;
	}

	/**
	 * A missing key keeps the fallback. Any present value other than a case-insensitive "true"
	 * parses to false rather than to the fallback, so "yes" yields false.
	 */
	private static boolean bool(Properties properties, String key, boolean fallback) {
		String value = properties.getProperty(key);
		return value == null ? fallback : Boolean.parseBoolean(value.trim());
	}

	/**
	 * A missing key parses the fallback's own text. A non-numeric value throws
	 * NumberFormatException, which is caught here and returns the fallback as is. Parsed numbers
	 * are trimmed and then clamped: with range 0..300, "500" gives 300 and "-7" gives 0.
	 */
	private static int integer(Properties properties, String key, int fallback, int min, int max) {
		try {
			int parsed = Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)).trim());
			return Math.max(min, Math.min(max, parsed));
		} catch (RuntimeException exception) {
			return fallback;
		}
	}
}
