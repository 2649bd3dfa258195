// Multiplex input drawn onto the sphere, the plane of the equirect target, or the quad.
// No #version line: the renderer puts its #define lines in front of this text.
// position is vec3 on the sphere and plane meshes and vec2 on the quad; the missing
// components default to z = 0, w = 1.

attribute vec4 position;
attribute vec2 texcoord;

uniform mat4 modelViewProjectionMatrix;

// u = azimuth / 2pi, v = polar angle from +Y / pi
varying vec2 v_texcoord;

void main() {
    v_texcoord = texcoord;
    gl_Position = modelViewProjectionMatrix * position;
}
