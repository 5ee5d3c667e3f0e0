precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D starTexture;
uniform float alpha;
uniform float hue;

// Turns a colour about the grey axis by the hue angle (degrees).
vec3 rotateHue(vec3 color, float degrees) {
    float angle = radians(degrees);
    float c = cos(angle);
    float s = sin(angle);
    vec3 k = vec3(0.57735);
    return color * c + cross(k, color) * s + k * dot(k, color) * (1.0 - c);
}

void main() {
    vec4 star = texture2D(starTexture, textureCoordinate);
    float a = star.a * alpha;
    gl_FragColor = vec4(clamp(rotateHue(star.rgb, hue), 0.0, 1.0) * a, a);
}
