/*
 * Runs each frame's post-processing on the main framebuffer through one shared singleton. render
 * copies the framebuffer's color into sceneTexture and can run two compute stages: ambient
 * occlusion from the depth texture, and a bloom pyramid from the copy. A fullscreen composite pass
 * then mixes scene, AO and bloom and applies color grading. It draws straight into the main
 * framebuffer, or into sharpenFramebuffer when sharpening is on, and a sharpen pass then draws
 * that result back. Programs are built once, and the textures are rebuilt after settings are
 * applied or when the framebuffer size changes. A projection passed to captureProjection serves
 * only the next render, and after an exception the effects stay off until onSettingsApplied.
 */
package dev.tribes33.nativefx.render;

import dev.tribes33.nativefx.NativeFxConfig;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;

/**
 * Runs the native-resolution PostFX stack on the game's main framebuffer once per frame, after the world is drawn.
 */
public final class NativeFxRenderer {
	public static final NativeFxRenderer INSTANCE = new NativeFxRenderer();
	private static final String SHADERS = "assets/nativefx/shaders/";

	/**
	 * Read column-major by JOML's Matrix4f.set in ambientOcclusion; filled by captureProjection
	 * or, failing that, by GameAccess.projection.
	 */
	private final float[] projection = new float[16];
	/**
	 * True only from captureProjection until the next render, which clears it before any early
	 * return, so a capture is never reused for a later frame.
	 */
	private boolean projectionCaptured;
	private boolean stale = true;
	/**
	 * Set when render catches an exception; render then returns at its first check every frame
	 * until onSettingsApplied clears it.
	 */
	private boolean failed;
	private int width;
	private int height;
	private GlProgram composite;
	private GlProgram gtao;
	private GlProgram bloom;
	private GlProgram sharpen;
	private int vao;
	private int sceneTexture;
	private int aoTexture;
	private int aoBlurTexture;
	private int[] bloomTextures = new int[0];
	private int sharpenTexture;
	private int sharpenFramebuffer;

	private NativeFxRenderer() {
	}

	public static void log(String message) {
		System.out.println("[NativeFX] " + message);
	}

	/** Keeps the projection of the frame being drawn. */
	public void captureProjection(float[] matrix) {
		System.arraycopy(matrix, 0, projection, 0, 16);
		projectionCaptured = true;
	}

	/** Marks the targets stale so the next frame rebuilds them; makes no GL call. */
	public void onSettingsApplied() {
		stale = true;
		failed = false;
	}

	public static void finishFrame() {
		INSTANCE.render(NativeFxConfig.INSTANCE);
	}

	private void render(NativeFxConfig config) {
		boolean captured = projectionCaptured;
		projectionCaptured = false;
		if (failed || !config.hasAnyEffect()) {
			return;
		}
		try {
			GameAccess.FramebufferInfo target = GameAccess.mainFramebuffer();
			if (!target.valid()) {
				return;
			}
			try (NativeFxStateScope scope = new NativeFxStateScope()) {
				// Rebuilds the targets on the first frame, after settings were applied, or on a
				// resize such as 1920x1080 to 1280x720.
				if (stale || target.width() != width || target.height() != height) {
					allocate(config, target);
				}
				// Bloom and the composite read this copy while the composite writes the main
				// framebuffer; sampling that framebuffer's own color texture while drawing into it
				// would be a feedback loop.
				GL43C.glCopyImageSubData(target.colorTexture(), GL11C.GL_TEXTURE_2D, 0, 0, 0, 0,
						sceneTexture, GL11C.GL_TEXTURE_2D, 0, 0, 0, 0, width, height, 1);
				// 0 means no AO this frame: texture name 0 is bound and aoOn is set to 0.
				int ao = config.aoEnabled ? ambientOcclusion(config, target, captured) : 0;
				int bloomTexture = config.bloomEnabled ? bloom(config) : 0;
				// The game may leave depth testing, blending, culling or a scissor on, and any of
				// them could discard or blend the composite's fragments.
				GL11C.glDisable(GL11C.GL_DEPTH_TEST);
				GL11C.glDisable(GL11C.GL_BLEND);
				GL11C.glDisable(GL11C.GL_CULL_FACE);
				GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
				GL11C.glViewport(0, 0, width, height);
				// vao never gets vertex buffers, but a core-profile draw still needs some vertex
				// array bound.
				GL30C.glBindVertexArray(vao);
				// With sharpening on, the composite goes to sharpenTexture first, because the
				// sharpen pass samples the finished composite and writes the main framebuffer.
				GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER,
						config.sharpeningEnabled ? sharpenFramebuffer : target.framebuffer());
				composite.use();
				bindTexture(composite, "scene", 0, sceneTexture);
				bindTexture(composite, "ao", 1, ao);
				GL20C.glUniform1i(composite.uniform("aoOn"), ao != 0 ? 1 : 0);
				bindTexture(composite, "bloom", 2, bloomTexture);
				GL20C.glUniform1f(composite.uniform("bloomStrength"), bloomTexture != 0 ? config.bloomStrength() : 0.0F);
				GL20C.glUniform1i(composite.uniform("grading"), config.colorGradingEnabled ? 1 : 0);
				GL20C.glUniform1f(composite.uniform("exposure"), config.exposureEv());
				GL20C.glUniform1f(composite.uniform("contrast"), config.contrast());
				GL20C.glUniform1f(composite.uniform("saturation"), config.saturation());
				GL20C.glUniform1f(composite.uniform("vibrance"), config.vibrance());
				GL20C.glUniform1f(composite.uniform("temperature"), config.temperature());
				GL20C.glUniform1f(composite.uniform("tint"), config.tint());
				GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
				if (config.sharpeningEnabled) {
					GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, target.framebuffer());
					sharpen.use();
					bindTexture(sharpen, "image", 0, sharpenTexture);
					GL20C.glUniform1i(sharpen.uniform("method"), config.sharpeningMethod);
					GL20C.glUniform1f(sharpen.uniform("sharpness"), config.sharpness());
					GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
				}
			}
		} catch (RuntimeException exception) {
			failed = true;
			log("PostFX off until settings are applied: " + exception.getMessage());
		}
	}

	/** GTAO and its blur into an AO texture, or 0 when there is no projection for this frame. */
	private int ambientOcclusion(NativeFxConfig config, GameAccess.FramebufferInfo target, boolean captured) {
		// A projection captured this frame wins. Otherwise GameAccess is asked to fill the array,
		// and false skips AO for the frame.
		if (!captured && !GameAccess.projection(projection)) {
			return 0;
		}
		GameAccess.FogState fog = GameAccess.fogState();
		gtao.use();
		bindTexture(gtao, "depth", 0, target.depthTexture());
		// Inverted on the CPU each frame; transpose is false because JOML's get writes
		// column-major, as GL expects.
		GL20C.glUniformMatrix4fv(gtao.uniform("inverseProjection"), false,
				new Matrix4f().set(projection).invert().get(new float[16]));
		GL20C.glUniform1f(gtao.uniform("strength"), config.aoStrength());
		GL20C.glUniform1f(gtao.uniform("radius"), config.aoRadiusPixels);
		GL20C.glUniform4f(gtao.uniform("fog"), fog.start(), fog.end(), fog.shape(), fog.valid() ? 1.0F : 0.0F);
		dispatch(gtao, 0, aoTexture, GL30C.GL_R16F, width, height);
		// A blur radius of 0 returns pass 0's unblurred result.
		if (config.aoBlurRadius == 0) {
			return aoTexture;
		}
		// Pass 1 samples pass 0's output on unit 1 while depth stays bound on unit 0.
		bindTexture(gtao, "ao", 1, aoTexture);
		GL20C.glUniform1i(gtao.uniform("blurRadius"), config.aoBlurRadius);
		dispatch(gtao, 1, aoBlurTexture, GL30C.GL_R16F, width, height);
		return aoBlurTexture;
	}

	/** The bloom pyramid: prefilter, downsample through every level, upsample back; returns the largest level. */
	private int bloom(NativeFxConfig config) {
		bloom.use();
		GL20C.glUniform1f(bloom.uniform("threshold"), config.bloomThreshold());
		// The knee is a fraction of the threshold: threshold 1.0 with soft knee 0.5 gives 0.5.
		GL20C.glUniform1f(bloom.uniform("knee"), config.bloomThreshold() * config.bloomSoftKnee());
		// Level 0 runs pass 0 on the scene copy, and each later level runs pass 1 on the level
		// above it. With bloomLevels 4 at 1920x1080, the five levels are 960x540, 480x270,
		// 240x135, 120x67 and 60x33.
		for (int level = 0; level < bloomTextures.length; level++) {
			bindTexture(bloom, "source", 0, level == 0 ? sceneTexture : bloomTextures[level - 1]);
			dispatch(bloom, level == 0 ? 0 : 1, bloomTextures[level], GL30C.GL_RGBA16F, levelSize(width, level),
					levelSize(height, level));
		}
		// Goes back up with pass 2 from the second-smallest level, each level reading the next
		// smaller one and being written through a read-write image; with a single level this loop
		// does not run.
		for (int level = bloomTextures.length - 2; level >= 0; level--) {
			bindTexture(bloom, "source", 0, bloomTextures[level + 1]);
			dispatch(bloom, 2, bloomTextures[level], GL30C.GL_RGBA16F, levelSize(width, level),
					levelSize(height, level));
		}
		return bloomTextures[0];
	}

	/** Bloom level 0 is half the screen, each level after it half the one before. */
	private static int levelSize(int size, int level) {
		// The shift is by level + 1, since + binds tighter than >>: 1080 at level 4 gives 1080 >>
		// 5 = 33. max keeps tiny levels at one pixel, so 100 >> 8 = 0 becomes 1.
		return Math.max(1, size >> level + 1);
	}

	private static void dispatch(GlProgram program, int pass, int output, int format, int outputWidth,
			int outputHeight) {
		// Sets the uniform on whichever program is in use, so callers must call use on program
		// first.
		GL20C.glUniform1i(program.uniform("pass"), pass);
		// The format must match the storage format the texture was allocated with.
		GL42C.glBindImageTexture(0, output, 0, false, 0, GL15C.GL_READ_WRITE, format);
		// Group counts round up, so 1080 gives 135 and 33 gives 5, and sizes not divisible by 8
		// still reach their last pixels.
		GL43C.glDispatchCompute((outputWidth + 7) / 8, (outputHeight + 7) / 8, 1);
		// Makes this pass's image writes visible to later texture fetches and image accesses;
		// without the barrier, the next pass or the composite could read old data.
		GL42C.glMemoryBarrier(GL42C.GL_TEXTURE_FETCH_BARRIER_BIT | GL42C.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT);
	}

	private void allocate(NativeFxConfig config, GameAccess.FramebufferInfo target) {
		// composite is built last, so a throw while compiling leaves it null and the next allocate
		// compiles all four again; programs and vao outlive resizes.
		if (composite == null) {
			gtao = GlProgram.compute(SHADERS + "gtao.comp");
			bloom = GlProgram.compute(SHADERS + "bloom.comp");
			sharpen = GlProgram.graphics(SHADERS + "fullscreen.vsh", SHADERS + "sharpen.fsh");
			composite = GlProgram.graphics(SHADERS + "fullscreen.vsh", SHADERS + "composite.fsh");
			vao = GL30C.glGenVertexArrays();
		}
		// On the first call every name is 0, which GL ignores.
		GL11C.glDeleteTextures(new int[] {sceneTexture, aoTexture, aoBlurTexture, sharpenTexture});
		GL11C.glDeleteTextures(bloomTextures);
		GL30C.glDeleteFramebuffers(sharpenFramebuffer);
		width = target.width();
		height = target.height();
		sceneTexture = texture(GL11C.GL_RGBA8, width, height);
		aoTexture = texture(GL30C.GL_R16F, width, height);
		aoBlurTexture = texture(GL30C.GL_R16F, width, height);
		bloomTextures = new int[config.bloomLevels + 1];
		for (int level = 0; level < bloomTextures.length; level++) {
			bloomTextures[level] = texture(GL30C.GL_RGBA16F, levelSize(width, level), levelSize(height, level));
		}
		sharpenTexture = texture(GL11C.GL_RGBA8, width, height);
		sharpenFramebuffer = GL30C.glGenFramebuffers();
		GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, sharpenFramebuffer);
		GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D,
				sharpenTexture, 0);
		// Cleared only once every target exists, so a throw above leaves the rebuild pending.
		stale = false;
	}

	private static int texture(int format, int textureWidth, int textureHeight) {
		int texture = GL11C.glGenTextures();
		GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
		GL42C.glTexStorage2D(GL11C.GL_TEXTURE_2D, 1, format, textureWidth, textureHeight);
		// The default minification filter uses mipmaps, which these one-level textures lack, so
		// without LINEAR they would be incomplete for sampling.
		GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
		GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL13C.GL_CLAMP_TO_EDGE);
		GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL13C.GL_CLAMP_TO_EDGE);
		return texture;
	}

	private static void bindTexture(GlProgram program, String sampler, int unit, int texture) {
		// Texture 0 is allowed and unbinds the unit, as happens for a disabled AO or bloom.
		GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + unit);
		GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
		GL20C.glUniform1i(program.uniform(sampler), unit);
	}
}
