/*
 * Draws the stub host's scene under chosen settings and compares a frame that passes through the
 * START and END hooks with the same world drawn without them. Each effect must visibly change
 * pixels where expected and match exactly where a setting should do nothing. glow, edgeContrast
 * and crease read brightness at world points projected by Game.screen.
 */
package dev.tribes33.nativefx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import com.mojang.blaze3d.systems.RenderSystem;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

class NativeFxRendererTest {
	@Test
	void saturationZeroTurnsTheColoredSceneGrey() {
		Game.settings("colorGradingEnabled", "true", "saturationPercent", "0");
		// The raw scene must hold a pixel with over 100 between its strongest and weakest
		// channels, so a grey frame proves saturation did it; 2 allows for rounding.
		assertTrue(maxChroma(Game.drawn()) > 100);
		assertTrue(maxChroma(Game.frame()) <= 2);
	}

	@Test
	void exposureBrightensTheScene() {
		Game.settings("colorGradingEnabled", "true", "exposurePercent", "100");
		assertTrue(total(Game.frame()) > 1.3 * total(Game.drawn()));
	}

	@Test
	void masterSwitchOffLeavesEveryPixelAsDrawn() {
		// Every effect is on with saturation 0, so any processing at all would break the exact
		// match.
		Game.settings("enabled", "false", "aoEnabled", "true", "bloomEnabled", "true", "sharpeningEnabled", "true",
				"colorGradingEnabled", "true", "saturationPercent", "0");
		assertArrayEquals(Game.rgb(Game.drawn()), Game.rgb(Game.frame()));
	}

	@Test
	void glStateAfterEndIsAsBefore() {
		Game.settings("aoEnabled", "true", "bloomEnabled", "true", "sharpeningEnabled", "true",
				"colorGradingEnabled", "true");
		Game.CLIENT.drawWorld();
		// Units 0, 1, 3 and 4 get the depth texture, unit 2 none, and the viewport is odd, so the
		// hooks must restore these exact bindings and not defaults.
		for (int unit = 0; unit < 5; unit++) {
			GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + unit);
			GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, unit == 2 ? 0 : Game.CLIENT.method_1522().method_30278());
		}
		GL11C.glViewport(3, 4, 100, 50);
		int[] before = glState();
		// END is fired directly with a null context, as no START ran.
		WorldRenderEvents.END.listeners().forEach(listener -> listener.onEnd(null));
		assertArrayEquals(before, glState());
	}

	@Test
	void gtaoDarkensWhereABoxMeetsTheFloorAndLeavesTheSky() {
		Game.settings("aoEnabled", "true");
		BufferedImage frame = Game.frame();
		BufferedImage drawn = Game.drawn();
		// Brightness sums three channels, so the drop of over 20 is out of up to 765.
		assertTrue(crease(frame) < crease(drawn) - 20);
		// Rows 0 to 39 across the full width are sky and must match pixel for pixel.
		assertArrayEquals(drawn.getRGB(0, 0, 480, 40, null, 0, 480), frame.getRGB(0, 0, 480, 40, null, 0, 480));
	}

	@Test
	void gtaoStrengthZeroChangesNothing() {
		Game.settings("aoEnabled", "true", "aoStrengthPercent", "0");
		assertArrayEquals(Game.rgb(Game.drawn()), Game.rgb(Game.frame()));
	}

	@Test
	void gtaoFadesOutInFogNearerThanTheScene() {
		Game.settings("aoEnabled", "true");
		// Fog that starts at 0.5 and ends at 1.0 lies nearer than the scene; finally puts back 16
		// and 32 even when the assert fails.
		RenderSystem.setShaderFogStart(0.5F);
		RenderSystem.setShaderFogEnd(1.0F);
		try {
			assertArrayEquals(Game.rgb(Game.drawn()), Game.rgb(Game.frame()));
		} finally {
			RenderSystem.setShaderFogStart(16.0F);
			RenderSystem.setShaderFogEnd(32.0F);
		}
	}

	@Test
	void gtaoWithoutStartContextUsesTheRenderSystemProjection() {
		Game.settings("aoEnabled", "true");
		// render(false), unlike frame's render(true), is the case the test name describes: no
		// START context, so the projection must come from RenderSystem.
		Game.CLIENT.render(false);
		int darkened = crease(Game.CLIENT.readPixels());
		assertTrue(darkened < crease(Game.drawn()) - 20);
	}

	@Test
	void bloomBrightensPixelsBesideTheBrightBlock() {
		Game.settings("bloomEnabled", "true");
		assertTrue(glow(4) > 20);
	}

	@Test
	void bloomThresholdAboveEveryPixelChangesNothing() {
		// With a threshold of 100 percent and no soft knee, no pixel is bright enough to bloom.
		Game.settings("bloomEnabled", "true", "bloomThresholdPercent", "100", "bloomSoftKneePercent", "0");
		assertArrayEquals(Game.rgb(Game.drawn()), Game.rgb(Game.frame()));
	}

	@Test
	void moreBloomLevelsReachFartherFromTheBrightBlock() {
		Game.settings("bloomEnabled", "true", "bloomLevels", "1");
		// 24 rows below the block, four levels must add over 5 more than one level.
		int oneLevel = glow(24);
		Game.settings("bloomEnabled", "true", "bloomLevels", "4");
		assertTrue(glow(24) > oneLevel + 5);
	}

	@Test
	void casAndRcasRaiseTheContrastAcrossEdges() {
		for (String method : new String[] {"0", "1"}) {
			Game.settings("sharpeningEnabled", "true", "sharpeningMethod", method, "sharpnessPercent", "100");
			// The method string is the failure message, naming which method failed.
			assertTrue(edgeContrast(Game.frame()) > edgeContrast(Game.drawn()) + 20, method);
		}
	}

	@Test
	void rcasLeavesPixelsWhoseCrossReachesWhiteUnsharpened() {
		Game.settings("sharpeningEnabled", "true", "sharpeningMethod", "1", "sharpnessPercent", "100");
		BufferedImage frame = Game.frame();
		BufferedImage drawn = Game.drawn();
		int checked = 0;
		for (int y = 1; y < 269; y++) {
			for (int x = 1; x < 479; x++) {
				// The pixel and its four neighbours; the loop bounds keep every tap inside 480 by
				// 270, and only the low 24 bits are compared, so alpha is ignored.
				for (int[] tap : new int[][] {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
					if ((drawn.getRGB(x + tap[0], y + tap[1]) & 0xFFFFFF) == 0xFFFFFF) {
						assertEquals(drawn.getRGB(x, y), frame.getRGB(x, y), x + "," + y);
						checked++;
						break;
					}
				}
			}
		}
		// Guards against the loop passing with too few white-adjacent pixels.
		assertTrue(checked > 100);
	}

	@Test
	void sharpnessZeroChangesNothing() {
		Game.settings("sharpeningEnabled", "true", "sharpnessPercent", "0");
		assertArrayEquals(Game.rgb(Game.drawn()), Game.rgb(Game.frame()));
	}

	/** How much brighter bloom makes the floor the given number of pixels below the bright block. */
	private static int glow(int below) {
		// Game.screen flips y, so adding below moves down the image; the result is frame minus
		// drawn and can be negative.
		int[] pixel = Game.screen(-0.2F, 0.0F, -2.6F);
		BufferedImage frame = Game.frame();
		return Game.brightness(frame, pixel[0], pixel[1] + below) - Game.brightness(Game.drawn(), pixel[0], pixel[1] + below);
	}

	/** The largest step in brightness across the red box's right edge, on a row through its middle. */
	private static int edgeContrast(BufferedImage image) {
		int[] pixel = Game.screen(-1.0F, 0.7F, 0.4F);
		int contrast = 0;
		// Eight neighbouring pairs, x-4 to x+4 around the projected edge.
		for (int x = pixel[0] - 4; x < pixel[0] + 4; x++) {
			contrast = Math.max(contrast, Math.abs(Game.brightness(image, x + 1, pixel[1]) - Game.brightness(image, x, pixel[1])));
		}
		return contrast;
	}

	/** The floor just in front of the red box. */
	private static int crease(BufferedImage image) {
		int[] pixel = Game.screen(-1.8F, 0.02F, 0.5F);
		return Game.brightness(image, pixel[0], pixel[1]);
	}

	private static int[] glState() {
		// Layout: 0 draw framebuffer, 1 program, 2 vertex array, 3 active unit, 4 to 7 viewport, 8
		// to 12 the 2D texture on units 0 to 4.
		int[] state = new int[13];
		state[0] = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
		state[1] = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
		state[2] = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		state[3] = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
		int[] viewport = new int[4];
		GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, viewport);
		System.arraycopy(viewport, 0, state, 4, 4);
		for (int unit = 0; unit < 5; unit++) {
			GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + unit);
			state[8 + unit] = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
		}
		// Puts back the active unit the loop changed, so reading leaves the state as found.
		GL13C.glActiveTexture(state[3]);
		return state;
	}

	private static int maxChroma(BufferedImage image) {
		int max = 0;
		for (int rgb : Game.rgb(image)) {
			int red = rgb >> 16 & 0xFF;
			int green = rgb >> 8 & 0xFF;
			int blue = rgb & 0xFF;
			// 0 for any grey, 255 for pure red.
			max = Math.max(max, Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue)));
		}
		return max;
	}

	private static long total(BufferedImage image) {
		long sum = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				sum += Game.brightness(image, x, y);
			}
		}
		return sum;
	}
}
