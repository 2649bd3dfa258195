// Stitches the four fisheye images of a multiplex frame (a 2x2 grid: top left, top right,
// bottom left, bottom right) into the sphere. No #version line: the renderer puts its #define
// lines in front of this text; SAMPLER_EXTERNAL_OES is defined for GL_TEXTURE_EXTERNAL_OES
// input (video and the live stream).
//
// For each fragment the texture coordinate gives a direction on the unit sphere, with the same
// formula as the sphere mesh and the blend map: theta = 2pi u, phi = pi v,
// d = (sin phi cos theta, cos phi, sin phi sin theta).
// Per camera:
//   <cam>_camera        R, camera to world; its columns are the camera's x (image right),
//                       y (image down) and z (optical axis). R^T takes d into the camera frame.
//   <cam>_fov           the lens's full field of view in radians, spanning the quadrant's width
//   <cam>_pixel_offset  the centre of the lens image, in 0..1 units of its quadrant
//   <cam>_offset        the quadrant: (0,0), (1,0), (0,1) or (1,1)
// The lens is equidistant: the distance from the image centre grows linearly with the angle
// from the optical axis, reaching half the quadrant at fov / 2.
// alpha_tex is the blend map of this calibration: r = top left, g = top right,
// b = bottom left, a = bottom right; the weights of the cameras that see d are normalised.

#ifdef SAMPLER_EXTERNAL_OES
#extension GL_OES_EGL_image_external : require
#endif

#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

#ifdef SAMPLER_EXTERNAL_OES
uniform samplerExternalOES camera_tex;
#else
uniform sampler2D camera_tex;
#endif
uniform sampler2D alpha_tex;

uniform float top_left_fov;
uniform vec2 top_left_pixel_offset;
uniform vec2 top_left_offset;
uniform mat4 top_left_camera;

uniform float top_right_fov;
uniform vec2 top_right_pixel_offset;
uniform vec2 top_right_offset;
uniform mat4 top_right_camera;

uniform float bottom_left_fov;
uniform vec2 bottom_left_pixel_offset;
uniform vec2 bottom_left_offset;
uniform mat4 bottom_left_camera;

uniform float bottom_right_fov;
uniform vec2 bottom_right_pixel_offset;
uniform vec2 bottom_right_offset;
uniform mat4 bottom_right_camera;

varying vec2 v_texcoord;

const float PI = 3.14159265;

// Position of direction d in the camera's quadrant (0..1 each way), or a negative x when the
// camera does not see d.
vec2 lensPosition(vec3 d, mat4 camera, float fov, vec2 centre) {
    // row vector times matrix: R^T d
    vec3 c = (vec4(d, 0.0) * camera).xyz;
    float angle = acos(clamp(c.z, -1.0, 1.0));
    if (angle > 0.5 * fov) {
        return vec2(-1.0);
    }
    float len = length(c.xy);
    vec2 p = len > 0.0 ? centre + c.xy * (angle / fov / len) : centre;
    if (p.x < 0.0 || p.x > 1.0 || p.y < 0.0 || p.y > 1.0) {
        return vec2(-1.0);
    }
    return p;
}

// Adds one camera's colour, weighted by its blend map channel.
void addCamera(vec3 d, mat4 camera, float fov, vec2 centre, vec2 offset, float weight,
               inout vec3 color, inout float total) {
    if (weight <= 0.0) {
        return;
    }
    vec2 p = lensPosition(d, camera, fov, centre);
    if (p.x < 0.0) {
        return;
    }
    vec2 uv = (offset + p) * 0.5;
#ifdef SAMPLER_EXTERNAL_OES
    // Frames from a SurfaceTexture are stored bottom row first (this program gets no texMatrix)
    uv.y = 1.0 - uv.y;
#endif
    color += texture2D(camera_tex, uv).rgb * weight;
    total += weight;
}

void main() {
    float theta = v_texcoord.x * 2.0 * PI;
    float phi = v_texcoord.y * PI;
    vec3 d = vec3(sin(phi) * cos(theta), cos(phi), sin(phi) * sin(theta));

    vec4 blend = texture2D(alpha_tex, v_texcoord);

    vec3 color = vec3(0.0);
    float total = 0.0;
    addCamera(d, top_left_camera, top_left_fov, top_left_pixel_offset, top_left_offset, blend.r, color, total);
    addCamera(d, top_right_camera, top_right_fov, top_right_pixel_offset, top_right_offset, blend.g, color, total);
    addCamera(d, bottom_left_camera, bottom_left_fov, bottom_left_pixel_offset, bottom_left_offset, blend.b, color, total);
    addCamera(d, bottom_right_camera, bottom_right_fov, bottom_right_pixel_offset, bottom_right_offset, blend.a, color, total);

    gl_FragColor = total > 0.0 ? vec4(color / total, 1.0) : vec4(0.0, 0.0, 0.0, 1.0);
}
