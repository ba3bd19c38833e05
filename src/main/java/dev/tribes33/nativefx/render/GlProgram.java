/*
 * Loads shader source text from classpath resources, compiles each stage and links the stages into
 * an OpenGL program wrapped by GlProgram. compute and graphics both run compile once per stage and
 * then link, which deletes the shader objects and throws IllegalStateException with the GL info
 * log on failure. Each instance owns its program id until close, and uniform caches locations by
 * name. Every call needs a current GL context on the calling thread.
 */
package dev.tribes33.nativefx.render;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL43C;

/** Shared shader compilation for compute and graphics programs. */
public final class GlProgram implements AutoCloseable {
	private final int id;
	private final Map<String, Integer> uniforms = new HashMap<>();

	private GlProgram(int id) {
		this.id = id;
	}

	public int id() {
		return this.id;
	}

	public void use() {
		GL20C.glUseProgram(this.id);
	}

	public int uniform(String name) {
		// A location of -1 for an unknown name is cached too, so repeated misses do not query GL
		// again.
		return this.uniforms.computeIfAbsent(name, key -> GL20C.glGetUniformLocation(this.id, key));
	}

	public static GlProgram compute(String resourcePath) {
		// Compute shaders need an OpenGL 4.3 context.
		return link(new int[] {compile(GL43C.GL_COMPUTE_SHADER, resourcePath)});
	}

	public static GlProgram graphics(String vertexPath, String fragmentPath) {
		return link(new int[] {
			compile(GL20C.GL_VERTEX_SHADER, vertexPath),
			compile(GL20C.GL_FRAGMENT_SHADER, fragmentPath)
		});
	}

	private static int compile(int stage, String resourcePath) {
		String source = read(resourcePath);
		int shader = GL20C.glCreateShader(stage);
		GL20C.glShaderSource(shader, source);
		GL20C.glCompileShader(shader);
		// The failed shader is deleted before throwing so its object is not left behind.
		if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == 0) {
			String log = GL20C.glGetShaderInfoLog(shader);
			GL20C.glDeleteShader(shader);
			throw new IllegalStateException("NativeFX shader compile failed: " + resourcePath + "\n" + log);
		}
		return shader;
	}

	private static GlProgram link(int[] shaders) {
		int program = GL20C.glCreateProgram();
		for (int shader : shaders) {
			GL20C.glAttachShader(program, shader);
		}
		GL20C.glLinkProgram(program);
		// Deleting attached shaders only flags them; GL frees them together with the program.
		for (int shader : shaders) {
			GL20C.glDeleteShader(shader);
		}
		if (GL20C.glGetProgrami(program, GL20C.GL_LINK_STATUS) == 0) {
			String log = GL20C.glGetProgramInfoLog(program);
			GL20C.glDeleteProgram(program);
			throw new IllegalStateException("NativeFX shader link failed:\n" + log);
		}
		return new GlProgram(program);
	}

	private static String read(String resourcePath) {
		try (InputStream stream = GlProgram.class.getClassLoader().getResourceAsStream(resourcePath)) {
			if (stream == null) {
				throw new IllegalStateException("Missing NativeFX shader: " + resourcePath);
			}
			// The path is resolved from the class loader root, so it takes no leading slash.
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException exception) {
			throw new IllegalStateException("Could not read NativeFX shader: " + resourcePath, exception);
		}
	}

	@Override
	public void close() {
		// The id stays stored after deletion, so use() or uniform() must not be called after
		// close.
		GL20C.glDeleteProgram(this.id);
	}
}
