// Draws a texture (an equirect image, the cached equirect, or a rendered frame) onto a mesh.
// No #version line: the renderer puts its #define lines in front of this text.
// position is vec3 on the sphere meshes and vec2 on the quad; the missing components default
// to z = 0, w = 1.

attribute vec4 position;
attribute vec2 texcoord;

uniform mat4 modelViewProjectionMatrix;
// The offset is added first, then the scale applies: (texcoord + offset) * scale.
uniform vec2 textureScale;
uniform vec2 textureOffset;
// Transform of a SurfaceTexture frame; the identity for other textures.
uniform mat4 texMatrix;

varying vec2 v_texcoord;

void main() {
    vec2 uv = (texcoord + textureOffset) * textureScale;
    v_texcoord = (texMatrix * vec4(uv, 0.0, 1.0)).xy;
    gl_Position = modelViewProjectionMatrix * position;
}
