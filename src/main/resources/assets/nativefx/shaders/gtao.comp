#version 430 core
// Pass 0: GTAO from the game's depth. Pass 1: depth-aware bilateral blur of pass 0's result.
layout(local_size_x = 8, local_size_y = 8) in;
layout(r16f, binding = 0) uniform writeonly image2D result;
uniform sampler2D depth, ao;
uniform mat4 inverseProjection;
uniform int pass, blurRadius;
uniform float strength, radius;
uniform vec4 fog; // start, end, shape (1 = cylinder), 1 when valid
const float PI = 3.14159265;

vec3 viewPosition(ivec2 pixel) {
	vec2 ndc = (vec2(pixel) + 0.5) / vec2(textureSize(depth, 0)) * 2.0 - 1.0;
	vec4 position = inverseProjection * vec4(ndc, texelFetch(depth, pixel, 0).r * 2.0 - 1.0, 1.0);
	return position.xyz / position.w;
}

void main() {
	ivec2 pixel = ivec2(gl_GlobalInvocationID.xy), size = textureSize(depth, 0);
	if (any(greaterThanEqual(pixel, size))) {
		return;
	}
	float value = 1.0;
	vec3 position = viewPosition(pixel);
	if (texelFetch(depth, pixel, 0).r == 1.0 || any(equal(pixel, ivec2(0))) || any(equal(pixel, size - 1))) {
		// Sky and the screen's border keep 1.
	} else if (pass == 1) {
		float sum = 0.0, weights = 0.0;
		for (int y = -blurRadius; y <= blurRadius; y++) {
			for (int x = -blurRadius; x <= blurRadius; x++) {
				ivec2 tap = clamp(pixel + ivec2(x, y), ivec2(0), size - 1);
				float weight = exp(-float(x * x + y * y) / float(blurRadius * blurRadius)
						- abs(viewPosition(tap).z - position.z) * 20.0 / -position.z);
				sum += texelFetch(ao, tap, 0).r * weight;
				weights += weight;
			}
		}
		value = sum / weights;
	} else {
		vec3 right = viewPosition(pixel + ivec2(1, 0)) - position, left = position - viewPosition(pixel - ivec2(1, 0));
		vec3 up = viewPosition(pixel + ivec2(0, 1)) - position, down = position - viewPosition(pixel - ivec2(0, 1));
		vec3 normal = normalize(cross(abs(right.z) < abs(left.z) ? right : left, abs(up.z) < abs(down.z) ? up : down));
		vec3 view = normalize(-position);
		float noise = fract(52.9829189 * fract(dot(vec2(pixel), vec2(0.06711056, 0.00583715))));
		float worldRadius = radius * 2.0 * -position.z * inverseProjection[1][1] / float(size.y);
		float visibility = 0.0;
		for (int slice = 0; slice < 3; slice++) {
			float angle = (float(slice) + noise) * PI / 3.0;
			vec3 direction = vec3(cos(angle), sin(angle), 0.0);
			vec3 ortho = direction - dot(direction, view) * view;
			vec3 axis = normalize(cross(ortho, view));
			vec3 projected = normal - axis * dot(normal, axis);
			float projectedLength = length(projected);
			float cosNormal = clamp(dot(projected, view) / projectedLength, 0.0, 1.0);
			float n = sign(dot(ortho, projected)) * acos(cosNormal);
			float horizons[2];
			for (int side = 0; side < 2; side++) {
				float horizonCos = -1.0;
				for (int step = 0; step < 6; step++) {
					float reach = 1.0 + (radius - 1.0) * (float(step) + noise) / 6.0;
					ivec2 tap = pixel + ivec2(round(direction.xy * reach * (side == 0 ? 1.0 : -1.0)));
					if (any(lessThan(tap, ivec2(0))) || any(greaterThanEqual(tap, size))) {
						break;
					}
					vec3 delta = viewPosition(tap) - position;
					float falloff = clamp(2.0 - 2.0 * length(delta) / worldRadius, 0.0, 1.0);
					horizonCos = max(horizonCos, mix(-1.0, dot(delta, view) / length(delta), falloff));
				}
				horizons[side] = acos(horizonCos);
			}
			float h0 = n + max(-horizons[1] - n, -PI / 2.0), h1 = n + min(horizons[0] - n, PI / 2.0);
			visibility += projectedLength * 0.25 * (2.0 * cosNormal + 2.0 * (h0 + h1) * sin(n)
					- cos(2.0 * h0 - n) - cos(2.0 * h1 - n));
		}
		value = pow(clamp(visibility / 3.0, 1e-4, 1.0), strength);
		float fogDistance = fog.z > 0.5 ? max(length(position.xz), abs(position.y)) : length(position);
		value = mix(value, 1.0, fog.w > 0.5 ? smoothstep(fog.x, fog.y, fogDistance) : 0.0);
	}
	imageStore(result, pixel, vec4(value));
}
