// Samples camera_tex as it is. No #version line: the renderer puts its #define lines in front
// of this text; SAMPLER_EXTERNAL_OES is defined for GL_TEXTURE_EXTERNAL_OES input.

#ifdef SAMPLER_EXTERNAL_OES
#extension GL_OES_EGL_image_external : require
#endif

precision mediump float;

#ifdef SAMPLER_EXTERNAL_OES
uniform samplerExternalOES camera_tex;
#else
uniform sampler2D camera_tex;
#endif

varying vec2 v_texcoord;

void main() {
    gl_FragColor = texture2D(camera_tex, v_texcoord);
}
