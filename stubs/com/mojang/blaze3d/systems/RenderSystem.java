// Stand-in for Blaze3D's RenderSystem: the projection and fog the game hands its shaders, set by the host each frame.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;

/**
 * Unlike Blaze3D's RenderSystem, whose setters assert they run on the render thread, these setters
 * just store the value from any thread.
 */
public final class RenderSystem {
	private static Matrix4f projectionMatrix;
	private static float[] shaderFogColor = {0.0F, 0.0F, 0.0F, 1.0F};
	private static float shaderFogStart;
	private static float shaderFogEnd = 1.0F;
	private static FogShape shaderFogShape = FogShape.SPHERE;

	private RenderSystem() {
	}

	/** Stands in for Minecraft's FogShape. */
	public enum FogShape {
		SPHERE, CYLINDER
	}

	public static Matrix4f getProjectionMatrix() {
		return projectionMatrix;
	}

	public static void setProjectionMatrix(Matrix4f matrix) {
		projectionMatrix = matrix;
	}

	public static float[] getShaderFogColor() {
		return shaderFogColor;
	}

	public static void setShaderFogColor(float red, float green, float blue, float alpha) {
		shaderFogColor = new float[] {red, green, blue, alpha};
	}

	public static float getShaderFogStart() {
		return shaderFogStart;
	}

	public static void setShaderFogStart(float start) {
		shaderFogStart = start;
	}

	public static float getShaderFogEnd() {
		return shaderFogEnd;
	}

	public static void setShaderFogEnd(float end) {
		shaderFogEnd = end;
	}

	public static FogShape getShaderFogShape() {
		return shaderFogShape;
	}

	public static void setShaderFogShape(FogShape shape) {
		shaderFogShape = shape;
	}
}
