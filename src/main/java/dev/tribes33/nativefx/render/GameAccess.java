/*
 * Reads the main framebuffer's size and GL object ids, the current projection matrix and the fog
 * parameters out of the game's render classes through reflection. Each looked-up Method and Field
 * is kept in a plain static field without locking, so later calls skip the lookup. mainFramebuffer
 * turns reflective failures into IllegalStateException, while projection and fogState catch any
 * Throwable and report failure as false or FogState.NONE. Framebuffer members are found by walking
 * superclasses in declaredMethod and declaredField, which also make them accessible.
 */
package dev.tribes33.nativefx.render;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective bridge into Minecraft and Blaze3D render state. Lookups are cached and resolved by
 * intermediary names at runtime.
 */
public final class GameAccess {
	private static Method clientGetInstance;
	private static Method clientGetFramebuffer;
	private static Class<?> framebufferClass;
	private static Field framebufferWidth;
	private static Field framebufferHeight;
	private static Field framebufferFbo;
	private static Method framebufferColor;
	private static Method framebufferDepth;

	private static Method getProjectionMatrix;
	private static Method matrixGet;

	private static Method getFogColor;
	private static Method getFogStart;
	private static Method getFogEnd;
	private static Method getFogShape;

	private GameAccess() {
	}

	/**
	 * valid() needs all five values above zero, because GL uses 0 for no object and a zero size
	 * cannot be sampled.
	 */
	public record FramebufferInfo(int width, int height, int framebuffer, int colorTexture, int depthTexture) {
		public boolean valid() {
			return this.width > 0 && this.height > 0 && this.framebuffer > 0
				&& this.colorTexture > 0 && this.depthTexture > 0;
		}
	}

	public static FramebufferInfo mainFramebuffer() {
		try {
			if (clientGetInstance == null) {
				Class<?> client = Class.forName("net.minecraft.class_310");
				clientGetInstance = declaredMethod(client, "method_1551");
				clientGetFramebuffer = declaredMethod(client, "method_1522");
			}
			// The null receiver means the cached method is static.
			Object clientObject = clientGetInstance.invoke(null);
			Object framebuffer = clientGetFramebuffer.invoke(clientObject);
			// Framebuffer members are resolved again whenever the runtime class changes; on the
			// first call framebufferClass is null, so the lookup always runs once.
			if (framebufferClass != framebuffer.getClass()) {
				framebufferClass = framebuffer.getClass();
				framebufferWidth = declaredField(framebufferClass, "field_1482");
				framebufferHeight = declaredField(framebufferClass, "field_1481");
				framebufferFbo = declaredField(framebufferClass, "field_1476");
				framebufferColor = declaredMethod(framebufferClass, "method_30277");
				framebufferDepth = declaredMethod(framebufferClass, "method_30278");
			}
			// Color and depth results arrive as Number and are narrowed with intValue.
			return new FramebufferInfo(
				framebufferWidth.getInt(framebuffer),
				framebufferHeight.getInt(framebuffer),
				framebufferFbo.getInt(framebuffer),
				((Number) framebufferColor.invoke(framebuffer)).intValue(),
				((Number) framebufferDepth.invoke(framebuffer)).intValue());
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException("Could not access Minecraft main framebuffer", exception);
		}
	}

	/** Copies Blaze3D's current projection matrix into {@code destination}; returns false if unavailable. */
	public static boolean projection(float[] destination) {
		try {
			Class<?> renderSystem = Class.forName("com.mojang.blaze3d.systems.RenderSystem");
			// getMethod only sees public methods, unlike the superclass walk used for the
			// framebuffer.
			if (getProjectionMatrix == null) {
				getProjectionMatrix = renderSystem.getMethod("getProjectionMatrix");
			}
			Object projection = getProjectionMatrix.invoke(null);
			if (projection == null) {
				return false;
			}
			// The cached get(float[]) is replaced when the returned matrix's class is no longer
			// assignable to its declaring class, since invoking it on an unrelated type would
			// fail.
			if (matrixGet == null || !matrixGet.getDeclaringClass().isAssignableFrom(projection.getClass())) {
				matrixGet = projection.getClass().getMethod("get", float[].class);
			}
			matrixGet.invoke(projection, destination);
			return true;
		} catch (Throwable ignored) {
			// Any failure, including a missing class or a null destination, reports false.
			return false;
		}
	}

	public record FogState(float r, float g, float b, float a, float start, float end, int shape, boolean valid) {
		/**
		 * NONE is opaque black with an end of Float.MAX_VALUE and valid false, for callers that
		 * skip fog.
		 */
		public static final FogState NONE = new FogState(0f, 0f, 0f, 1f, 0f, Float.MAX_VALUE, 0, false);
	}

	/** Reads the fog state Blaze3D exposes to shader uniforms. */
	public static FogState fogState() {
		try {
			Class<?> renderSystem = Class.forName("com.mojang.blaze3d.systems.RenderSystem");
			// The cache check uses getFogColor because getFogShape may legitimately stay null
			// after the lookup.
			if (getFogColor == null) {
				getFogColor = renderSystem.getMethod("getShaderFogColor");
				getFogStart = renderSystem.getMethod("getShaderFogStart");
				getFogEnd = renderSystem.getMethod("getShaderFogEnd");
				try {
					getFogShape = renderSystem.getMethod("getShaderFogShape");
				} catch (NoSuchMethodException ignored) {
					// Fog shape is optional; without it the shape stays 0.
					getFogShape = null;
				}
			}
			float[] color = (float[]) getFogColor.invoke(null);
			float start = ((Number) getFogStart.invoke(null)).floatValue();
			float end = ((Number) getFogEnd.invoke(null)).floatValue();
			// A color with fewer than three components or a non-finite start or end yields NONE
			// rather than a partly valid state.
			if (color == null || color.length < 3 || !Float.isFinite(start) || !Float.isFinite(end)) {
				return FogState.NONE;
			}
			int shape = 0;
			if (getFogShape != null) {
				Object shapeValue = getFogShape.invoke(null);
				String shapeName = shapeValue instanceof Enum<?> enumeration
					? enumeration.name()
					: String.valueOf(shapeValue);
				// Only CYLINDER, in any letter case, maps to 1; any other name, such as SPHERE,
				// maps to 0.
				shape = "CYLINDER".equalsIgnoreCase(shapeName) ? 1 : 0;
			}
			return new FogState(
				color[0],
				color[1],
				color[2],
				color.length >= 4 && Float.isFinite(color[3]) ? color[3] : 1f,
				start,
				end,
				shape,
				true);
		} catch (Throwable ignored) {
			return FogState.NONE;
		}
	}

	/**
	 * Uses getDeclaredMethod on each class from type upward, so private and inherited methods are
	 * found; the thrown message names the starting type, not the class where the search ended.
	 */
	private static Method declaredMethod(Class<?> type, String name, Class<?>... parameters)
		throws ReflectiveOperationException {
		Class<?> cursor = type;
		while (cursor != null) {
			try {
				Method method = cursor.getDeclaredMethod(name, parameters);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException ignored) {
				cursor = cursor.getSuperclass();
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name);
	}

	/**
	 * Same upward search as declaredMethod, applied to fields.
	 */
	private static Field declaredField(Class<?> type, String name) throws ReflectiveOperationException {
		Class<?> cursor = type;
		while (cursor != null) {
			try {
				Field field = cursor.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException ignored) {
				cursor = cursor.getSuperclass();
			}
		}
		throw new NoSuchFieldException(type.getName() + "." + name);
	}
}
