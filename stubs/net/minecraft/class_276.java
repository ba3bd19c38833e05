// Stand-in for Minecraft's Framebuffer (intermediary class_276): an FBO with an RGBA8 color texture and a depth texture.
package net.minecraft;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL30C;

public class class_276 {
	/** Width. */
	public final int field_1482;
	/** Height. */
	public final int field_1481;
	/** The FBO. */
	public final int field_1476;
	private final int colorTexture;
	private final int depthTexture;

	public class_276(int width, int height) {
		field_1482 = width;
		field_1481 = height;
		colorTexture = texture(GL11C.GL_RGBA8, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE);
		depthTexture = texture(GL14C.GL_DEPTH_COMPONENT24, GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT);
		field_1476 = GL30C.glGenFramebuffers();
		GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, field_1476);
		GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D, colorTexture, 0);
		GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, depthTexture, 0);
	}

	/**
	 * Only the filters are set, so wrap stays at OpenGL's GL_REPEAT; Minecraft's framebuffer
	 * clamps its color and depth textures to the edge.
	 */
	private int texture(int internalFormat, int format, int type) {
		int texture = GL11C.glGenTextures();
		GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
		GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
		GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
		GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, internalFormat, field_1482, field_1481, 0, format, type, 0L);
		return texture;
	}

	/** Color texture. */
	public int method_30277() {
		return colorTexture;
	}

	/** Depth texture. */
	public int method_30278() {
		return depthTexture;
	}
}
