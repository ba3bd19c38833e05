#version 330 core
// Scene color x AO + bloom x strength, then color grading.
uniform sampler2D scene, ao, bloom;
uniform bool aoOn, grading;
uniform float bloomStrength, exposure, contrast, saturation, vibrance, temperature, tint;
in vec2 uv;
out vec4 fragColor;

void main() {
	vec4 color = texelFetch(scene, ivec2(gl_FragCoord.xy), 0);
	vec3 c = color.rgb;
	if (aoOn) {
		c *= texelFetch(ao, ivec2(gl_FragCoord.xy), 0).r;
	}
	if (bloomStrength > 0.0) {
		c += texture(bloom, uv).rgb * bloomStrength;
	}
	if (grading) {
		c *= exp2(exposure);
		c = max((c - 0.5) * contrast + 0.5, 0.0);
		float luma = dot(c, vec3(0.2126, 0.7152, 0.0722));
		c = mix(vec3(luma), c, saturation);
		float chroma = clamp(max(c.r, max(c.g, c.b)) - min(c.r, min(c.g, c.b)), 0.0, 1.0);
		c = max(mix(vec3(luma), c, 1.0 + vibrance * (1.0 - chroma)), 0.0);
		c *= vec3(1.0 + 0.2 * temperature, 1.0 - 0.2 * tint, 1.0 - 0.2 * temperature);
	}
	fragColor = vec4(c, color.a);
}
