// Stand-in for Fabric API's WorldRenderContext: what the host hands the world-render events.
package net.fabricmc.fabric.api.client.rendering.v1;

import org.joml.Matrix4f;

public interface WorldRenderContext {
	Matrix4f projectionMatrix();
}
