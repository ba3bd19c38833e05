/*
 * Builds a NativeFX options page when the Sodium Options API is present, resolving Sodium and game
 * classes by name. register adds a proxy listener to the API's construction event. Each time that
 * event fires, createPage resolves and caches the needed classes once, builds five option groups
 * from booleanOption and sliderOption, and appends the page. Options bind to NativeFxConfig
 * through getter and setter lambdas. A shared proxy storage hands Sodium the config object and
 * forwards its save calls to NativeFxConfig.save.
 */
package dev.tribes33.nativefx;

import dev.tribes33.nativefx.render.NativeFxRenderer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * Adds a NativeFX page to Sodium's video settings through the Sodium Options
 * API, resolving all Sodium classes by reflection.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class SodiumOptionsIntegration {
	// The config object that every option binding reads and writes, and that the storage proxy
	// returns from getData.
	private static final NativeFxConfig CONFIG = NativeFxConfig.INSTANCE;
	// Reflected class handles, filled by resolveClasses on the first page build and reused
	// afterwards.
	private static Class<?> textClass;
	private static Class<?> optionClass;
	private static Class<?> optionStorageClass;
	private static Class<?> optionImplClass;
	private static Class<?> optionGroupClass;
	private static Class<?> optionPageClass;
	private static Class<?> tickBoxControlClass;
	private static Class<?> sliderControlClass;
	private static Class<?> formatterClass;
	private static Class<?> immutableListClass;
	// Shared OptionStorage proxy passed to every option builder.
	private static Object storage;

	private SodiumOptionsIntegration() {
	}

	// If the options API class is absent, the ClassNotFoundException branch logs that settings
	// come from the properties file; a missing Fabric Event class lands there as well. Other
	// failures are logged by type and message.
	public static void register() {
		try {
			Class<?> eventInterface = Class.forName("toni.sodiumoptionsapi.api.OptionGUIConstruction");
			Object event = eventInterface.getField("EVENT").get(null);
			InvocationHandler handler = (proxy, method, args) -> {
				if ("onGroupConstruction".equals(method.getName())) {
					((List<Object>) args[0]).add(createPage());
					return null;
				}
				return objectMethod(proxy, method, args, "NativeFX-options-listener");
			};
			Object listener = Proxy.newProxyInstance(eventInterface.getClassLoader(),
					new Class<?>[] {eventInterface}, handler);
			Class.forName("net.fabricmc.fabric.api.event.Event")
					.getMethod("register", Object.class).invoke(event, listener);
			NativeFxRenderer.log("Registered NativeFX page with Sodium Options API.");
		} catch (ClassNotFoundException missingOptionsApi) {
			NativeFxRenderer.log("Sodium Options API not found; use config/nativefx.properties.");
		} catch (Throwable throwable) {
			NativeFxRenderer.log("Could not register Sodium options page: " + throwable.getClass().getSimpleName()
					+ ": " + throwable.getMessage());
		}
	}

	// Groups are built in this order: master switch, GTAO, bloom, sharpening, color grading. Each
	// slider's min and max match the clamp range that NativeFxConfig.load applies to the same
	// field.
	private static Object createPage() throws ReflectiveOperationException {
		resolveClasses();
		List<Object> groups = new ArrayList<>();
		groups.add(group(List.of(booleanOption("NativeFX Enabled",
				"Master switch for the stripped native-resolution PostFX stack.",
				config -> config.enabled, (config, value) -> config.enabled = value, "LOW"))));
		groups.add(group(List.of(
				booleanOption("GTAO", "Native-resolution depth-driven ambient occlusion. No temporal or "
						+ "Sodium shader data is required.", config -> config.aoEnabled,
						(config, value) -> config.aoEnabled = value, "MEDIUM"),
				sliderOption("AO Strength", "Controls GTAO darkness.", 0, 300, 5,
						config -> config.aoStrengthPercent, (config, value) -> config.aoStrengthPercent = value,
						value -> value + "%", "MEDIUM"),
				sliderOption("AO Radius", "Screen-space GTAO search radius.", 4, 96, 2,
						config -> config.aoRadiusPixels, (config, value) -> config.aoRadiusPixels = value,
						value -> value + " px", "HIGH"),
				sliderOption("AO Bilateral Blur", "Depth-aware AO denoising radius.", 0, 4, 1,
						config -> config.aoBlurRadius, (config, value) -> config.aoBlurRadius = value,
						value -> value == 0 ? "Off" : value + " px", "MEDIUM"))));
		groups.add(group(List.of(
				booleanOption("Bloom", "Multi-scale soft-knee bloom.", config -> config.bloomEnabled,
						(config, value) -> config.bloomEnabled = value, "MEDIUM"),
				sliderOption("Bloom Strength", "Amount of bloom added to the final image.", 0, 200, 5,
						config -> config.bloomStrengthPercent, (config, value) -> config.bloomStrengthPercent = value,
						value -> value + "%", "MEDIUM"),
				sliderOption("Bloom Threshold", "Brightness threshold for bloom extraction.", 0, 100, 2,
						config -> config.bloomThresholdPercent, (config, value) -> config.bloomThresholdPercent = value,
						value -> value + "%", "LOW"),
				sliderOption("Bloom Radius", "Number of bloom pyramid levels.", 1, 4, 1, config -> config.bloomLevels,
						(config, value) -> config.bloomLevels = value, value -> value + (value == 1 ? " level" : " levels"),
						"HIGH"),
				sliderOption("Bloom Soft Knee", "Smoothness of the bloom threshold transition.", 0, 50, 2,
						config -> config.bloomSoftKneePercent, (config, value) -> config.bloomSoftKneePercent = value,
						value -> value + "%", "LOW"))));
		groups.add(group(List.of(
				booleanOption("FidelityFX Sharpening", "Native presentation sharpening. No temporal metadata is used.",
						config -> config.sharpeningEnabled, (config, value) -> config.sharpeningEnabled = value,
						"LOW"),
				sliderOption("Sharpening Method", "CAS is the legacy five-tap path; RCAS is AMD FidelityFX Robust Contrast Adaptive"
						+ " Sharpening.", 0, 1, 1, config -> config.sharpeningMethod,
						(config, value) -> config.sharpeningMethod = value,
						value -> value == 0 ? "CAS" : "RCAS", "LOW"),
				sliderOption("Sharpness", "Sharpening strength.", 0, 100, 2, config -> config.sharpnessPercent,
						(config, value) -> config.sharpnessPercent = value, value -> value + "%", "LOW"))));
		groups.add(group(List.of(
				booleanOption("Color Grading", "Exposure, contrast, saturation, vibrance, temperature and tint.",
							config -> config.colorGradingEnabled, (config, value) -> config.colorGradingEnabled = value,
							"LOW"),
				sliderOption("Saturation", "Uniform saturation.", 0, 200, 2, config -> config.saturationPercent,
						(config, value) -> config.saturationPercent = value, value -> value + "%", "LOW"),
				sliderOption("Vibrance", "Preferentially changes less-saturated colors.", -100, 100, 2,
						config -> config.vibrancePercent, (config, value) -> config.vibrancePercent = value,
						SodiumOptionsIntegration::signedPercent, "LOW"),
				sliderOption("Contrast", "Midtone contrast.", 50, 150, 2, config -> config.contrastPercent,
						(config, value) -> config.contrastPercent = value, value -> value + "%", "LOW"),
				sliderOption("Exposure", "Global exposure.", -100, 100, 2, config -> config.exposurePercent,
						(config, value) -> config.exposurePercent = value,
						value -> String.format("%+.2f EV", value / 100.0D), "LOW"),
				sliderOption("Temperature", "Warmer or cooler white balance.", -100, 100, 2,
						config -> config.temperaturePercent, (config, value) -> config.temperaturePercent = value,
						SodiumOptionsIntegration::signedPercent, "LOW"),
				sliderOption("Tint", "Green or magenta white-balance adjustment.", -100, 100, 2,
						config -> config.tintPercent, (config, value) -> config.tintPercent = value,
						SodiumOptionsIntegration::signedPercent, "LOW"))));
		// The page constructor takes a text title and an ImmutableList, so the mutable group list
		// is copied through Guava's copyOf.
		return optionPageClass.getConstructor(textClass, immutableListClass)
				.newInstance(text("NativeFX"), immutableCopy(groups));
	}

	// Looks up the builder's add method once, using the Option parameter type, then adds options
	// in list order before build.
	private static Object group(List<Object> options) throws ReflectiveOperationException {
		Object builder = optionGroupClass.getMethod("createBuilder").invoke(null);
		Method add = builder.getClass().getMethod("add", optionClass);
		for (Object option : options) {
			add.invoke(builder, option);
		}
		return builder.getClass().getMethod("build").invoke(builder);
	}

	// setControl receives a function from option to control, so the tick box is constructed only
	// when that function is applied. A reflection failure inside it surfaces as
	// IllegalStateException.
	private static Object booleanOption(String name, String tooltip,
			Function<NativeFxConfig, Boolean> getter,
			BiConsumer<NativeFxConfig, Boolean> setter,
			String impact) throws ReflectiveOperationException {
		Object builder = newBuilder(Boolean.class);
		configureCommon(builder, name, tooltip, getter, setter, impact);
		Function<Object, Object> control = option -> {
			try {
				return tickBoxControlClass.getConstructor(optionClass).newInstance(option);
			} catch (ReflectiveOperationException exception) {
				throw new IllegalStateException(exception);
			}
		};
		builder.getClass().getMethod("setControl", Function.class).invoke(builder, control);
		return builder.getClass().getMethod("build").invoke(builder);
	}

	// Follows the same builder flow as booleanOption, using an Integer option and a slider control
	// built from min, max, step and a formatter.
	private static Object sliderOption(String name, String tooltip, int min, int max, int step,
			Function<NativeFxConfig, Integer> getter,
			BiConsumer<NativeFxConfig, Integer> setter,
			IntFunction<String> format,
			String impact) throws ReflectiveOperationException {
		Object builder = newBuilder(Integer.class);
		configureCommon(builder, name, tooltip, getter, setter, impact);
		// Built once per slider outside the lambda, so every control this function creates shares
		// the same formatter proxy.
		Object formatter = formatter(format);
		Function<Object, Object> control = option -> {
			try {
				return sliderControlClass.getConstructor(optionClass, int.class, int.class, int.class, formatterClass)
						.newInstance(option, min, max, step, formatter);
			} catch (ReflectiveOperationException exception) {
				throw new IllegalStateException(exception);
			}
		};
		builder.getClass().getMethod("setControl", Function.class).invoke(builder, control);
		return builder.getClass().getMethod("build").invoke(builder);
	}

	// Calls the static OptionImpl.createBuilder with the value type and the shared storage, so
	// resolveClasses must have run first; otherwise the class fields are still null.
	private static Object newBuilder(Class<?> type) throws ReflectiveOperationException {
		return optionImplClass.getMethod("createBuilder", Class.class, optionStorageClass)
				.invoke(null, type, storage);
	}

	private static void configureCommon(Object builder, String name, String tooltip,
			Function getter,
			BiConsumer setter, String impact) throws ReflectiveOperationException {
		Class<?> builderClass = builder.getClass();
		builderClass.getMethod("setName", textClass).invoke(builder, text(name));
		builderClass.getMethod("setTooltip", textClass).invoke(builder, text(tooltip));
		// setBinding takes the setter first and the getter second, the reverse of this method's
		// parameter order.
		builderClass.getMethod("setBinding", BiConsumer.class, Function.class).invoke(builder, setter, getter);
		Class<?> impactClass = Class.forName("me.jellysquid.mods.sodium.client.gui.options.OptionImpact");
		// The impact string must exactly name an OptionImpact constant, such as "LOW", "MEDIUM" or
		// "HIGH"; any other string makes Enum.valueOf throw IllegalArgumentException.
		Enum<?> impactValue = Enum.valueOf(impactClass.asSubclass(Enum.class), impact);
		builderClass.getMethod("setImpact", impactClass).invoke(builder, impactValue);
		builderClass.getMethod("setEnabled", boolean.class).invoke(builder, true);
	}

	// Wraps an IntFunction as a ControlValueFormatter proxy: format takes the int value of its
	// Number argument and returns the label wrapped as text.
	private static Object formatter(IntFunction<String> function) {
		return Proxy.newProxyInstance(formatterClass.getClassLoader(), new Class<?>[] {formatterClass},
			(proxy, method, args) -> "format".equals(method.getName())
					? text(function.apply(((Number) args[0]).intValue())) : objectMethod(proxy, method, args,
					"NativeFX-value-formatter"));
	}

	// Adds a plus sign to positive values only: 25 gives "+25%", 0 gives "0%", and -10 gives
	// "-10%".
	private static String signedPercent(int value) {
		return (value > 0 ? "+" : "") + value + "%";
	}

	// Builds a textClass instance from a string through the static method_43470; names, tooltips,
	// the page title and slider labels all go through here.
	private static Object text(String value) throws ReflectiveOperationException {
		return textClass.getMethod("method_43470", String.class).invoke(null, value);
	}

	private static Object immutableCopy(List<Object> values) throws ReflectiveOperationException {
		return immutableListClass.getMethod("copyOf", Collection.class).invoke(null, values);
	}

	// Shared fallback for the proxies: toString gives the label, hashCode and equals use identity,
	// and any other method returns null.
	private static Object objectMethod(Object proxy, Method method, Object[] args, String name) {
		return switch (method.getName()) {
			case "toString" -> name;
			case "hashCode" -> System.identityHashCode(proxy);
			case "equals" -> proxy == (args == null || args.length == 0 ? null : args[0]);
			default -> null;
		};
	}

	// Called on every page build but loads classes only once, using optionPageClass as the
	// already-resolved marker.
	private static void resolveClasses() throws ReflectiveOperationException {
		if (optionPageClass != null) {
			return;
		}
		String base = "me.jellysquid.mods.sodium.client.gui.options.";
		textClass = Class.forName("net.minecraft.class_2561");
		optionClass = Class.forName(base + "Option");
		optionStorageClass = Class.forName(base + "storage.OptionStorage");
		optionImplClass = Class.forName(base + "OptionImpl");
		optionGroupClass = Class.forName(base + "OptionGroup");
		optionPageClass = Class.forName(base + "OptionPage");
		tickBoxControlClass = Class.forName(base + "control.TickBoxControl");
		sliderControlClass = Class.forName(base + "control.SliderControl");
		formatterClass = Class.forName(base + "control.ControlValueFormatter");
		immutableListClass = Class.forName("com.google.common.collect.ImmutableList");
		// getData hands out the config singleton for bindings to read and write. save persists the
		// file and notifies the renderer through NativeFxConfig.save.
		storage = Proxy.newProxyInstance(optionStorageClass.getClassLoader(), new Class<?>[] {optionStorageClass},
				(proxy, method, args) -> switch (method.getName()) {
					case "getData" -> CONFIG;
					case "save" -> {
						CONFIG.save();
						yield null;
					}
					default -> objectMethod(proxy, method, args, "NativeFX-option-storage");
				});
	}
}
