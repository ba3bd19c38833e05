// Stand-in for Minecraft's MinecraftClient (intermediary class_310): opens the GLFW window, owns the main
// framebuffer and draws a small world into it each frame, firing Fabric's START and END around the drawing.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.systems.RenderSystem;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

public final class class_310 {
	private static final float[] SKY = {0.36F, 0.48F, 0.66F};
	private static final String VERTEX = """
			#version 150
			in vec3 position;
			in vec3 color;
			uniform mat4 projection, view;
			out vec3 worldPos, viewPos, vertexColor;
			void main() {
				worldPos = position;
				viewPos = (view * vec4(position, 1.0)).xyz;
				vertexColor = color;
				gl_Position = projection * vec4(viewPos, 1.0);
			}
			""";
	private static final String FRAGMENT = """
			#version 150
			in vec3 worldPos, viewPos, vertexColor;
			uniform vec4 fogColor;
			uniform float fogStart, fogEnd;
			out vec4 fragColor;
			void main() {
				vec3 normal = normalize(cross(dFdx(worldPos), dFdy(worldPos)));
				float light = 0.45 + 0.55 * max(dot(normal, normalize(vec3(0.4, 1.0, 0.3))), 0.0);
				vec3 color = vertexColor.r + vertexColor.g + vertexColor.b > 2.9 ? vertexColor : vertexColor * light;
				float fog = smoothstep(fogStart, fogEnd, length(viewPos));
				fragColor = vec4(mix(color, fogColor.rgb, fog * fogColor.a), 1.0);
			}
			""";
	private static class_310 instance;
	/** The scene's camera, for whoever needs to find a point of the world on screen. */
	public final Matrix4f projection;
	public final Matrix4f view = new Matrix4f().lookAt(0.0F, 3.2F, 6.0F, 0.0F, 0.6F, -1.0F, 0.0F, 1.0F, 0.0F);
	private final long window;
	private final class_276 framebuffer;
	private final int program;
	private final int vao;
	private final int vertexCount;

	private class_310(int width, int height) {
		GLFW.glfwInit();
		GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
		GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
		GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
		GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
		window = GLFW.glfwCreateWindow(width, height, "Minecraft* 1.20.1", 0L, 0L);
		if (window == 0L) {
			throw new IllegalStateException("Could not open the game window (is there a display?)");
		}
		GLFW.glfwMakeContextCurrent(window);
		GL.createCapabilities();
		framebuffer = new class_276(width, height);
		// The camera never changes: projection and view are fixed here, whereas the game rebuilds
		// its projection every frame from the field of view and render distance.
		projection = new Matrix4f().perspective((float) Math.toRadians(70.0), (float) width / height, 0.05F, 256.0F);
		program = GL20C.glCreateProgram();
		GL20C.glAttachShader(program, shader(GL20C.GL_VERTEX_SHADER, VERTEX));
		GL20C.glAttachShader(program, shader(GL20C.GL_FRAGMENT_SHADER, FRAGMENT));
		GL20C.glBindAttribLocation(program, 0, "position");
		GL20C.glBindAttribLocation(program, 1, "color");
		GL20C.glLinkProgram(program);
		float[] world = world();
		vertexCount = world.length / 6;
		vao = GL30C.glGenVertexArrays();
		GL30C.glBindVertexArray(vao);
		GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, GL15C.glGenBuffers());
		GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, world, GL15C.GL_STATIC_DRAW);
		GL20C.glVertexAttribPointer(0, 3, GL11C.GL_FLOAT, false, 24, 0L);
		GL20C.glVertexAttribPointer(1, 3, GL11C.GL_FLOAT, false, 24, 12L);
		GL20C.glEnableVertexAttribArray(0);
		GL20C.glEnableVertexAttribArray(1);
		RenderSystem.setShaderFogColor(SKY[0], SKY[1], SKY[2], 1.0F);
		RenderSystem.setShaderFogStart(16.0F);
		RenderSystem.setShaderFogEnd(32.0F);
	}

	/** Opens the game window once; later calls return the same client. */
	public static class_310 open(int width, int height) {
		if (instance == null) {
			instance = new class_310(width, height);
		}
		return instance;
	}

	/** MinecraftClient.getInstance. */
	public static class_310 method_1551() {
		// Returns null until open has run, whereas the game sets its instance while the client is
		// constructed.
		return instance;
	}

	/** MinecraftClient.getFramebuffer. */
	public class_276 method_1522() {
		return framebuffer;
	}

	/** One frame: START (with the camera's context, or none), the world, END, then the frame onto the window. */
	public void render(boolean withContext) {
		// Fabric always hands its listeners a context, while this stub passes null when
		// withContext is false.
		WorldRenderContext context = withContext ? () -> projection : null;
		WorldRenderEvents.START.listeners().forEach(listener -> listener.onStart(context));
		drawWorld();
		WorldRenderEvents.END.listeners().forEach(listener -> listener.onEnd(context));
		GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, framebuffer.field_1476);
		GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, 0);
		GL30C.glBlitFramebuffer(0, 0, framebuffer.field_1482, framebuffer.field_1481, 0, 0, framebuffer.field_1482,
				framebuffer.field_1481, GL11C.GL_COLOR_BUFFER_BIT, GL11C.GL_NEAREST);
		GLFW.glfwSwapBuffers(window);
		GLFW.glfwPollEvents();
	}

	/** Draws the world into the main framebuffer with RenderSystem's projection and fog, leaving its state bound. */
	public void drawWorld() {
		RenderSystem.setProjectionMatrix(projection);
		GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, framebuffer.field_1476);
		GL11C.glViewport(0, 0, framebuffer.field_1482, framebuffer.field_1481);
		GL11C.glClearColor(SKY[0], SKY[1], SKY[2], 1.0F);
		GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT);
		GL11C.glEnable(GL11C.GL_DEPTH_TEST);
		GL20C.glUseProgram(program);
		GL20C.glUniformMatrix4fv(GL20C.glGetUniformLocation(program, "projection"), false, projection.get(new float[16]));
		GL20C.glUniformMatrix4fv(GL20C.glGetUniformLocation(program, "view"), false, view.get(new float[16]));
		GL20C.glUniform4fv(GL20C.glGetUniformLocation(program, "fogColor"), RenderSystem.getShaderFogColor());
		GL20C.glUniform1f(GL20C.glGetUniformLocation(program, "fogStart"), RenderSystem.getShaderFogStart());
		GL20C.glUniform1f(GL20C.glGetUniformLocation(program, "fogEnd"), RenderSystem.getShaderFogEnd());
		GL30C.glBindVertexArray(vao);
		GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, vertexCount);
	}

	/** The main framebuffer's color, top row first. */
	public BufferedImage readPixels() {
		int width = framebuffer.field_1482;
		int height = framebuffer.field_1481;
		ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
		GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, framebuffer.method_30277());
		GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = (y * width + x) * 4;
				image.setRGB(x, height - 1 - y, (pixels.get(index) & 0xFF) << 16 | (pixels.get(index + 1) & 0xFF) << 8
						| pixels.get(index + 2) & 0xFF);
			}
		}
		return image;
	}

	/** Saves the last frame as the screenshot key does. */
	public Path saveScreenshot(Path directory) throws IOException {
		Files.createDirectories(directory);
		// Two saves in the same second get the same name, and the later one overwrites the
		// earlier; Minecraft's screenshot code adds a numbered suffix instead.
		Path file = directory.resolve(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss")) + ".png");
		ImageIO.write(readPixels(), "png", file.toFile());
		return file;
	}

	public void close() {
		GLFW.glfwDestroyWindow(window);
		GLFW.glfwTerminate();
	}

	private static int shader(int stage, String source) {
		int shader = GL20C.glCreateShader(stage);
		GL20C.glShaderSource(shader, source);
		GL20C.glCompileShader(shader);
		return shader;
	}

	/** A floor with boxes standing on it, one on another, and a bright unlit block: position and color per vertex. */
	private static float[] world() {
		float[][] boxes = {
			{-30.0F, -0.1F, -30.0F, 30.0F, 0.0F, 30.0F, 0.55F, 0.6F, 0.5F},
			{-2.6F, 0.0F, -1.2F, -1.0F, 1.4F, 0.4F, 0.8F, 0.2F, 0.15F},
			{0.6F, 0.0F, -2.0F, 2.2F, 2.2F, -0.4F, 0.2F, 0.35F, 0.85F},
			{1.0F, 2.2F, -1.6F, 1.8F, 3.0F, -0.8F, 0.9F, 0.8F, 0.2F},
			{-3.5F, 0.0F, -5.0F, -1.5F, 2.6F, -3.6F, 0.3F, 0.65F, 0.3F},
			{-0.6F, 0.0F, -3.4F, 0.2F, 0.8F, -2.6F, 1.0F, 1.0F, 1.0F}
		};
		int[][] faces = {{0, 2, 6, 4}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 3, 7, 6}, {0, 1, 3, 2}, {4, 5, 7, 6}};
		float[] vertices = new float[boxes.length * faces.length * 6 * 6];
		int index = 0;
		for (float[] box : boxes) {
			for (int[] face : faces) {
				for (int corner : new int[] {face[0], face[1], face[2], face[0], face[2], face[3]}) {
					vertices[index++] = box[(corner & 1) == 0 ? 0 : 3];
					vertices[index++] = box[(corner & 2) == 0 ? 1 : 4];
					vertices[index++] = box[(corner & 4) == 0 ? 2 : 5];
					vertices[index++] = box[6];
					vertices[index++] = box[7];
					vertices[index++] = box[8];
				}
			}
		}
		return vertices;
	}
}
