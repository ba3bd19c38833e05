/*
 * Hooks the world-render START and END events without compiling against the Fabric rendering API.
 * It looks classes up by name and registers dynamic proxies as listeners. START copies the frame's
 * projection matrix into the renderer, and END asks the renderer to finish the frame. Each hook
 * logs its status on its first call only.
 */
package dev.tribes33.nativefx;

import dev.tribes33.nativefx.render.NativeFxRenderer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Registers Fabric world-render START/END hooks through reflection.
 */
public final class NativeFxWorldHooks {
	/**
	 * Once-only log guards for the START and END hooks; each is set the first time its hook runs,
	 * whether or not capture succeeds.
	 */
	private static boolean startSeen;
	private static boolean endSeen;

	private NativeFxWorldHooks() {
	}

	/**
	 * A failure, such as a missing Fabric class, stops registration at the failing hook and is
	 * logged with a stack trace instead of being thrown to the caller.
	 */
	public static void register() {
		try {
			Class<?> eventsClass = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents");
			registerEvent(eventsClass, "START", "net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents$Start",
					"onStart");
			registerEvent(eventsClass, "END", "net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents$End",
					"onEnd");
			NativeFxRenderer.log("Registered Fabric WorldRenderEvents START/END hooks.");
		} catch (Throwable throwable) {
			NativeFxRenderer.log("Could not register world-render hooks: " + throwable.getClass().getSimpleName()
					+ ": " + throwable.getMessage());
			throwable.printStackTrace(System.err);
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static void registerEvent(Class<?> eventsClass, String eventFieldName, String listenerClassName,
			String methodName) throws ReflectiveOperationException {
		Object event = eventsClass.getField(eventFieldName).get(null);
		Class<?> listenerClass = Class.forName(listenerClassName);
		// The proxy matches the callback by method name. START passes its first argument on as the
		// render context, and END ignores arguments.
		InvocationHandler handler = (proxy, method, args) -> {
			String name = method.getName();
			if (methodName.equals(name)) {
				Object context = args == null || args.length == 0 ? null : args[0];
				if ("onStart".equals(methodName)) {
					onStart(context);
				} else {
					onEnd();
				}
				return null;
			}
			// Object methods called on the proxy get identity semantics, and any other method
			// returns null.
			return switch (name) {
				case "toString" -> "NativeFX-" + methodName + "-listener";
				case "hashCode" -> System.identityHashCode(proxy);
				case "equals" -> proxy == (args == null || args.length == 0 ? null : args[0]);
				default -> null;
			};
		};
		Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(),
				new Class<?>[] {listenerClass}, handler);
		Class<?> fabricEventClass = Class.forName("net.fabricmc.fabric.api.event.Event");
		fabricEventClass.getMethod("register", Object.class).invoke(event, listener);
	}

	private static void onStart(Object context) {
		if (context == null) {
			return;
		}
		try {
			Object projectionMatrix = Class.forName(
					"net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext")
					.getMethod("projectionMatrix").invoke(context);
			if (projectionMatrix != null) {
				// The matrix's get(float[]) fills this 16-element array, which is then handed to
				// the renderer.
				float[] projection = new float[16];
				projectionMatrix.getClass().getMethod("get", float[].class)
						.invoke(projectionMatrix, new Object[] {projection});
				NativeFxRenderer.INSTANCE.captureProjection(projection);
			}
			if (!startSeen) {
				startSeen = true;
				NativeFxRenderer.log("World START hook active; perspective projection capture is live.");
			}
		} catch (Throwable throwable) {
			if (!startSeen) {
				startSeen = true;
				NativeFxRenderer.log("World START hook active; projection capture unavailable, GTAO will use "
						+ "RenderSystem fallback: " + throwable.getClass().getSimpleName());
			}
		}
	}

	private static void onEnd() {
		NativeFxRenderer.finishFrame();
		if (!endSeen) {
			endSeen = true;
			NativeFxRenderer.log("World END hook active; NativeFX PostFX submitted.");
		}
	}
}
