#version 430 core
// Pass 0: soft-knee prefilter of the scene into half resolution. Pass 1: downsample to the next level.
// Pass 2: upsample the level below with a tent filter and add it to this one.
layout(local_size_x = 8, local_size_y = 8) in;
layout(rgba16f, binding = 0) uniform image2D result;
uniform sampler2D source;
uniform int pass;
uniform float threshold, knee;

void main() {
	ivec2 pixel = ivec2(gl_GlobalInvocationID.xy), size = imageSize(result);
	if (any(greaterThanEqual(pixel, size))) {
		return;
	}
	vec2 uv = (vec2(pixel) + 0.5) / vec2(size), texel = 1.0 / vec2(textureSize(source, 0));
	vec3 color = vec3(0.0);
	if (pass == 2) {
		color = imageLoad(result, pixel).rgb;
		for (int y = -1; y <= 1; y++) {
			for (int x = -1; x <= 1; x++) {
				color += texture(source, uv + vec2(x, y) * texel).rgb * float((2 - abs(x)) * (2 - abs(y))) / 16.0;
			}
		}
	} else {
		for (int corner = 0; corner < 4; corner++) {
			color += texture(source, uv + vec2(corner & 1, corner >> 1) * 2.0 * texel - texel).rgb * 0.25;
		}
		if (pass == 0) {
			float brightness = max(color.r, max(color.g, color.b));
			float soft = clamp(brightness - threshold + knee, 0.0, 2.0 * knee);
			soft = soft * soft / (4.0 * knee + 1e-5);
			color *= max(soft, brightness - threshold) / max(brightness, 1e-5);
		}
	}
	imageStore(result, pixel, vec4(color, 1.0));
}
