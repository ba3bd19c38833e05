/*
 * Client entry point that loads saved settings before anything reads them. It then logs the effect
 * scope and registers the Sodium options page and the world-render START/END hooks.
 */
package dev.tribes33.nativefx;

import dev.tribes33.nativefx.render.NativeFxRenderer;

import net.fabricmc.api.ClientModInitializer;

public final class NativeFxClient implements ClientModInitializer {
    public static final String MOD_ID = "nativefx";

    @Override
    public void onInitializeClient() {
        NativeFxConfig.INSTANCE.load();
        NativeFxRenderer.log("NativeFX initialized: native-resolution PostFX only; no temporal, Sodium shader, or Waving Runtime hooks.");
        SodiumOptionsIntegration.register();
        NativeFxWorldHooks.register();
    }
}
