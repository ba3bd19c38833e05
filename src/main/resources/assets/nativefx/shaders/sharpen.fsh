#version 330 core
// The last pass: CAS (method 0) or AMD FidelityFX RCAS (method 1) over the center and its four neighbours.
uniform sampler2D image;
uniform int method;
uniform float sharpness;
out vec4 fragColor;

vec3 tap(ivec2 offset) {
	return texelFetch(image, clamp(ivec2(gl_FragCoord.xy) + offset, ivec2(0), textureSize(image, 0) - 1), 0).rgb;
}

void main() {
	vec4 center = texelFetch(image, ivec2(gl_FragCoord.xy), 0);
	vec3 e = center.rgb, b = tap(ivec2(0, 1)), d = tap(ivec2(-1, 0)), f = tap(ivec2(1, 0)), h = tap(ivec2(0, -1));
	vec3 low = min(min(b, d), min(f, h)), high = max(max(b, d), max(f, h));
	vec3 lobe;
	if (method == 0) {
		// The negative lobe shrinks where the cross has little headroom left before black or white.
		vec3 headroom = min(min(low, e), 1.0 - max(high, e)) / max(max(high, e), 1e-5);
		lobe = -0.2 * sharpness * sqrt(clamp(headroom, 0.0, 1.0));
	} else {
		// The strongest lobe that cannot push the result past black or white, solved with 4x the cross's
		// minimum and maximum in place of the taps, then limited to 1/4 - 1/16.
		vec3 hitMin = min(low, e) / (4.0 * high + 1e-5), hitMax = (1.0 - max(high, e)) / (4.0 * low - 4.0 - 1e-5);
		vec3 limit = max(-hitMin, hitMax);
		lobe = vec3(max(-0.1875, min(max(limit.r, max(limit.g, limit.b)), 0.0)) * sharpness);
	}
	fragColor = vec4((e + lobe * (b + d + f + h)) / (1.0 + 4.0 * lobe), center.a);
}
