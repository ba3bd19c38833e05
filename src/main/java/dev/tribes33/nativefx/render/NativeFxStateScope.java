/*
 * Snapshots OpenGL state when constructed and reapplies it in close, so it suits a
 * try-with-resources block. Field initializers run before the constructor body, so the original
 * active texture unit is read before the loop switches units.
 */
package dev.tribes33.nativefx.render;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

/**
 * Captures the GL bindings and capabilities touched by native effects on creation and restores them on close.
 */
public final class NativeFxStateScope implements AutoCloseable {
    /**
     * Only units 0 through 4 are saved; bindings on higher units keep whatever the scoped code
     * left.
     */
    private static final int UNITS = 5;
    private final int[] viewport = new int[4], textures = new int[UNITS];
    /**
     * GL_FRAMEBUFFER_BINDING is the draw framebuffer binding, matching the GL_DRAW_FRAMEBUFFER
     * target used in close.
     */
    private final int framebuffer = GL11C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING), program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM), vao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING), activeTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
    private final boolean depth = GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST), blend = GL11C.glIsEnabled(GL11C.GL_BLEND), cull = GL11C.glIsEnabled(GL11C.GL_CULL_FACE), scissor = GL11C.glIsEnabled(GL11C.GL_SCISSOR_TEST);

    public NativeFxStateScope() {
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, viewport);
        for (int index = 0; index < UNITS; index++) {
            // GL_TEXTURE_BINDING_2D reports only the active unit's binding, so each unit must be
            // selected first.
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + index);
            textures[index] = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
        }
        GL13C.glActiveTexture(activeTexture);
    }

    @Override
    public void close() {
        GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer);
        GL20C.glUseProgram(program);
        GL30C.glBindVertexArray(vao);
        GL11C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        for (int index = 0; index < UNITS; index++) {
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + index);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, textures[index]);
        }
        // Must follow the loop, which leaves unit 4 active.
        GL13C.glActiveTexture(activeTexture);
        set(GL11C.GL_DEPTH_TEST, depth); set(GL11C.GL_BLEND, blend); set(GL11C.GL_CULL_FACE, cull); set(GL11C.GL_SCISSOR_TEST, scissor);
    }

    private static void set(int capability, boolean enabled) { if (enabled) GL11C.glEnable(capability); else GL11C.glDisable(capability); }
}
