package com.braneto.android.renderer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.braneto.android.R;
import com.braneto.android.calibration.model.CameraCalibration;
import com.braneto.android.renderer.gl.ArrayObject;
import com.braneto.android.renderer.gl.BublSphereMesh;
import com.braneto.android.renderer.gl.BufferObject;
import com.braneto.android.renderer.gl.Mesh;
import com.braneto.android.renderer.gl.MeshInstance;
import com.braneto.android.renderer.gl.Shader;
import com.braneto.android.renderer.gl.ShaderProgram;
import com.braneto.android.renderer.gl.Texture;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.util.Box;
import com.braneto.android.util.BublUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Shared rendering state for the BublView. This sets up necessary
 * shaders, textures, meshes, etc.
 */
public class BublRendererSharedState implements GLSurfaceView.EGLContextFactory {

    /** Shared instance */
    protected static BublRendererSharedState sharedInstance;

    /** Application context */
    protected Context context;

    /* Program and their state */
    protected ShaderProgram shaderMultiplex;
    protected ShaderProgram shaderMultiplexExternalOES;
    protected ShaderProgram shaderPassthrough;
    protected ShaderProgram shaderPassthroughExternalOES;

    /* Meshes */
    protected Mesh quadMesh;
    protected Mesh sphereMesh;
    protected Mesh invertedSphereMesh;
    protected Mesh planeMesh;

    /* State cache */
    protected CameraCalibration cameraCalibrationSettings;
    protected Map<UUID, Texture> calibrationAlpha;
    /**
     * Indices 0..3 must match the rows of texCameraOffset and the camera order used in
     * drawMultiplexTexture.
     */
    protected Map<String, Integer> cameraNames;

    /**
     * Attribute locations (used in BublRendererSharedState)
     * Note: Attributes are reserved for dynamics of mesh. Camera calibrations and the like
     * are stored as uniforms.
     */
    protected static final int ATTRIB_VERTEX          = 0;
    /**
     * These must stay equal to the locations bound to "position" and "texcoord" in loadShader.
     */
    protected static final int ATTRIB_TEXTUREPOSITION = 1;
    protected static final int NUM_ATTRIBUTES         = 2;

    /**
     * Passthrough uniforms
     */
    protected static final int PASSTHRU_UNIFORM_CAMERA          = 0;    // Camera texture (/TEXTURES 0)
    protected static final int PASSTHRU_UNIFORM_SCALE           = 1;    // Texture scale
    protected static final int PASSTHRU_UNIFORM_OFFSET          = 2;    // Texture offset
    protected static final int PASSTHRU_UNIFORM_MATRIX          = 3;    // MVP matrix
    protected static final int PASSTHRU_UNIFORM_TEXTURE_MATRIX  = 4;    // Texture matrix
    protected static final int PASSTHRU_UNIFORM_COUNT           = 5;

    /**
     * Multiplex uniforms
     */
    protected static final int MULTIPLEX_UNIFORM_CAMERA         = 0;    // Camera texture (/TEXTURE_CAMERA 0)
    /**
     * The texture unit numbers in parentheses are the sampler values written in
     * setupRendererState.
     */
    protected static final int MULTIPLEX_UNIFORM_ALPHA          = 1;    // Alpha blend texture (/TEXTURE_BLEND 1)
    protected static final int MULTIPLEX_UNIFORM_MATRIX         = 2;    // MVP matrix

    /**
     * Individual camera uniforms
     */
    protected static final int MULTIPLEX_UNIFORM_CAMERA_BASE         = 3;
    /**
     * Each camera takes four consecutive slots starting at 3 + 4 * index. For example, camera 2
     * uses 11 (offset), 12 (matrix), 13 (fov) and 14 (pixel offset). Four cameras fill slots
     * 3..18.
     */
    protected static final int MULTIPLEX_UNIFORM_CAMERA_COUNT        = 4;   // Number of uniforms per camera
    protected static final int MULTIPLEX_UNIFORM_CAMERA_FOV          = 2;
    protected static final int MULTIPLEX_UNIFORM_CAMERA_PIXEL_OFFSET = 3;
    protected static final int MULTIPLEX_UNIFORM_CAMERA_OFFSET       = 0;
    protected static final int MULTIPLEX_UNIFORM_CAMERA_MATRIX       = 1;

    /**
     * Vertex and texture coordinate sizes for sphere rendering
     */
    protected static final int SPHERE_VERTEX_SIZE   = 3;
    protected static final int SPHERE_TEXCOORD_SIZE = 2;

    /**
     * Quad vertex array. For equirect drawing done in a single passthrough step
     */
    protected static final float[] QUAD_VERTICES = new float[] {
            -0.f, -0.f,  0.f,  1.f,
             1.f, -0.f,  1.f,  1.f,
            -0.f,  1.f,  0.f,  0.f,
             1.f,  1.f,  1.f,  0.f
    };

    /** Simple quad vertex indices. */
    protected static final short[] QUAD_INDICES = new short[]{
            1, 0, 2,
            2, 3, 1
    };

    /** EGL properties to get a GLES 2.0 context */
    protected static final int EGL_OPENGL_ES2_BIT = 4;
    /**
     * These are EGL 1.4 values that EGL10 does not declare.
     */
    protected static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /** Static surface and context represents the default renderer view */
    public static EGL10     egl;
    /**
     * Static, so every instance and every view context share one display, config and root context.
     */
    protected static EGLConfig   eglConfig;
    protected static EGLDisplay  eglDisplay;
    protected static EGLSurface  eglSurface;
    protected static EGLContext  eglContext;

    /** Create or return the global rendering state for the application */
    public static BublRendererSharedState sharedInstance(Context context) {
        // This check is not synchronized, so two threads making the first call at once could each
        // build an instance. The first call also does all EGL and GL setup.
        if (null == sharedInstance) {
            sharedInstance = new BublRendererSharedState(context);
        }

        return sharedInstance;
    }

    /**
     * Create renderer shared state. This is tied to a single opengl context. Must be bound to
     * referenced context when calling various methods.
     * @param context   Application or application-like context.
     */
    protected BublRendererSharedState(Context context) {
        // eglInit only builds the EGL display, config, root context and surface on its first call;
        // later instances reuse the static state.
        eglInit();

        /* store context and states used for drawing */
        this.context = context.getApplicationContext();

        this.calibrationAlpha = new HashMap<>();

        this.cameraNames = new HashMap<>();
        this.cameraNames.put("top_left",      0);
        this.cameraNames.put("top_right",     1);
        this.cameraNames.put("bottom_left",   2);
        this.cameraNames.put("bottom_right",  3);

        /* setup meshes */
        eglSetContext(eglContext, eglSurface);
        // Meshes are created after the root context is made current, so their GL buffers belong to
        // that context and to every context created to share with it.
        this.setupSphereMesh();
        this.setupPlaneMesh();
        this.setupQuadMesh();

        /* create shaders with add'l defines for OES texture */
        Map<String,String> defines = new HashMap<>();
        defines.put("SAMPLER_EXTERNAL_OES", "1");

        /* setup various shaders */
        this.shaderMultiplex      = loadShader(context, R.raw.shader_multiplex_vertex, R.raw.shader_multiplex_fragment, null);
        this.shaderPassthrough    = loadShader(context, R.raw.shader_passthrough_vertex, R.raw.shader_passthrough_fragment, null);
        // The same shader sources are compiled twice. The OES variants get SAMPLER_EXTERNAL_OES
        // defined so they can sample GL_TEXTURE_EXTERNAL_OES textures. If a compile or link fails,
        // the field is left null.
        this.shaderMultiplexExternalOES   = loadShader(context, R.raw.shader_multiplex_vertex, R.raw.shader_multiplex_fragment, defines);
        this.shaderPassthroughExternalOES = loadShader(context, R.raw.shader_passthrough_vertex, R.raw.shader_passthrough_fragment, defines);

        /* grab uniform locations */
        this.resolveUniforms();

        /* load default camera calibration */
        this.cameraCalibrationSettings = CameraCalibration.deserializeFromJsonString(
                resourceText(context, R.raw.defaultjson));

        // Loads the default calibration's blend texture now. This waits on the storage cache
        // before construction returns.
        this.registerCalibrationTexture(this.cameraCalibrationSettings);

        /* configure renderer state */
        this.setupRendererState();
    }

    /**
     * Set camera uniforms
     * @param shader    Multiplex program that draws next (plain or OES)
     * @param camera    Camera calibration state
     * @param index     Camera index
     */
    protected void setCameraUniforms(ShaderProgram shader, CameraCalibration.Camera camera, int index) {
        // These are the texture-space offsets of each camera's quadrant in a 2x2 frame. The index
        // must be 0..3, or the array lookup throws.
        float texCameraOffset[][] = {
                { 0.0f, 0.0f },
                { 1.0f, 0.0f },
                { 0.0f, 1.0f },
                { 1.0f, 1.0f }
        };

        shader.bind();
        {
            // For example, index 1 gives base slot 3 + 4 * 1 = 7.
            int base_slot = uniformForCamera(index);

            shader.setUniform(base_slot + MULTIPLEX_UNIFORM_CAMERA_FOV,
                    (float)camera.getFovRad());
            shader.setUniform(base_slot + MULTIPLEX_UNIFORM_CAMERA_PIXEL_OFFSET,
                    camera.centre.x,
                    camera.centre.y);

            shader.setUniform(base_slot + MULTIPLEX_UNIFORM_CAMERA_OFFSET,
                    texCameraOffset[index][0],
                    texCameraOffset[index][1]);

            shader.setUniform(base_slot + MULTIPLEX_UNIFORM_CAMERA_MATRIX,
                    camera.getRotationMatrix());
        }
        shader.unbind();
    }


    /**
     * Draw camera texture with specified sphere mesh and model-view-projection matrix.
     * @param texture   Texture to draw
     * @param mesh      Mesh instance
     * @param mvp       Model-view-projection matrix
     */
    public void drawMultiplexTexture(Texture texture, MeshInstance mesh, float[] mvp, CameraCalibration calibration) {
        boolean is_external = texture.getTarget() == GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

        // An external OES texture needs the program compiled with samplerExternalOES. A regular 2D
        // texture uses the plain program.
        ShaderProgram shader = is_external ? this.shaderMultiplexExternalOES : this.shaderMultiplex;

        // The lock is per program, so uniform setup and the draw are not interleaved with another
        // thread using the same program.
        synchronized (shader) {
            // Chooses between the caller's calibration and the default one loaded at construction.
            CameraCalibration calibrationCoalesced = BublUtil.coalesce(calibration, this.cameraCalibrationSettings);

            /* apply calibration to uniforms */
            this.setCameraUniforms(shader, calibrationCoalesced.cameras.topLeft, 0);
            this.setCameraUniforms(shader, calibrationCoalesced.cameras.topRight, 1);
            this.setCameraUniforms(shader, calibrationCoalesced.cameras.bottomLeft, 2);
            this.setCameraUniforms(shader, calibrationCoalesced.cameras.bottomRight, 3);

            /* bind program */
            shader.bind();
            {
                /* bind textures */
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                // Texture unit 0 matches the camera_tex sampler value set in setupRendererState.
                texture.bind();

                // Unit 1 holds the blend map for alpha_tex. This texture is fetched from the cache
                // or loaded on first use; a map that could not be loaded leaves the unit empty.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                Texture alpha = textureForCalibration(calibrationCoalesced);
                if (null != alpha) {
                    alpha.bind();
                } else {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                }

                /* draw geometry */
                shader.setUniform(MULTIPLEX_UNIFORM_MATRIX, mvp);
                mesh.draw();
            }
            shader.unbind();
        }
    }

    /**
     * Draw texture with specified sphere mesh and model-view-projection matrix. Texture scale and
     * offset can be used to control scale and offset within the shader.
     * @param texture   Texture to draw
     * @param mesh      Sphere mesh instance
     * @param mvp       Model-view-projection matrix
     * @param scale     Texture scale (x and y factors on coordinates)
     * @param offset    Texture offset (x and y on coordinates, before scale)
     */
    public void drawEquirectTexture(Texture texture, MeshInstance mesh, float[] mvp, float[] scale, float[] offset) {
        boolean is_external = texture.getTarget() == GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

        ShaderProgram shader = is_external ? this.shaderPassthroughExternalOES : this.shaderPassthrough;

        synchronized (shader) {
            shader.bind();
            {
                /* texture scales and offsets */
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                texture.bind();
                // Both scale and offset must have at least two elements.
                shader.setUniform(PASSTHRU_UNIFORM_SCALE,  scale[0],  scale[1]);
                shader.setUniform(PASSTHRU_UNIFORM_OFFSET, offset[0], offset[1]);
                shader.setUniform(PASSTHRU_UNIFORM_MATRIX, mvp);
                shader.setUniform(PASSTHRU_UNIFORM_TEXTURE_MATRIX, texture.getTransform());
                mesh.draw();
            }
            shader.unbind();
        }
    }

    /** Create quad instance mesh geometry */
    public MeshInstance createQuadMesh() {
        return this.quadMesh.instantiate();
    }

    /** Create standard sphere mesh instance geometry */
    public MeshInstance createSphereMesh() {
        return this.sphereMesh.instantiate();
    }

    /** Create inverted sphere mesh instance geometry */
    public MeshInstance createInvertedSphereMesh() {
        return this.invertedSphereMesh.instantiate();
    }

    /** Create plane mesh geometry */
    public MeshInstance createPlaneMesh() {
        return this.planeMesh.instantiate();
    }

    /**
     * Setup renderer state used for drawing. This assigns texture units to the sampler uniforms.
     */
    protected void setupRendererState() {
        this.setupRendererState(this.shaderMultiplex, this.shaderPassthrough);
        // The OES variants are separate programs with their own uniform state, so their samplers
        // need the same unit assignments.
        this.setupRendererState(this.shaderMultiplexExternalOES, this.shaderPassthroughExternalOES);
    }

    /**
     * Setup renderer state used for drawing. This assigns texture units to the sampler uniforms.
     */
    protected void setupRendererState(ShaderProgram shaderMultiplex, ShaderProgram shaderPassthrough) {
        /* set constant uniform values (texture) */
        shaderMultiplex.bind();
        shaderMultiplex.setUniform(MULTIPLEX_UNIFORM_CAMERA, 0);
        shaderMultiplex.setUniform(MULTIPLEX_UNIFORM_ALPHA,  1);
        shaderMultiplex.unbind();

        /* set constant uniform values (texture) */
        shaderPassthrough.bind();
        shaderPassthrough.setUniform(PASSTHRU_UNIFORM_CAMERA, 0);
        shaderPassthrough.unbind();
    }

    /**
     * Creates equirectangular sphere vertex data to allow rendering with drawElements. This
     * function generates a linear float array for position and texture xy. Vertex size is
     * [Float:(3 + 2)], texture size is [Float:2] and index size is [UShort:1]
     * @param ring_divisions            Number per azimuth
     * @param sector_divisions          Number per elevation
     * @param flatten                   Generate a flat plane instead of a sphere
     * @param inverted                  Generate an inverted sphere
     */
    protected Mesh createSphereBuffer(int ring_divisions, int sector_divisions, boolean flatten, boolean inverted) {
        BublSphereMesh sphere_mesh = new BublSphereMesh(ring_divisions, sector_divisions, flatten, inverted);

        Mesh mesh = new Mesh();
        mesh.setMode(GLES20.GL_TRIANGLES);

        /* setup buffer and attributes */
        BufferObject vertex_buffer  = new BufferObject(sphere_mesh.getVertexData(),  GLES20.GL_ARRAY_BUFFER);
        BufferObject index_buffer   = new BufferObject(sphere_mesh.getIndexData(),   GLES20.GL_ELEMENT_ARRAY_BUFFER);
        {
            // Interleaved layout of x,y,z,u,v floats gives a stride of (3 + 2) * 4 = 20 bytes.
            // Texture coordinates start after 3 * 4 = 12 bytes.
            final int stride                = (SPHERE_VERTEX_SIZE + SPHERE_TEXCOORD_SIZE) * 4;
            final int tex_offset            = SPHERE_VERTEX_SIZE * 4;

            mesh.setVertexBuffer (new ArrayObject.VertexAttribute(
                    vertex_buffer,  SPHERE_VERTEX_SIZE,   GLES20.GL_FLOAT, false, stride, 0));

            mesh.setTextureBuffer(new ArrayObject.VertexAttribute(
                    vertex_buffer,  SPHERE_TEXCOORD_SIZE, GLES20.GL_FLOAT, false, stride, tex_offset));

            // Indices are 16-bit unsigned, so a generated mesh must stay below 65536 vertices.
            mesh.setIndexBuffer  (new ArrayObject.VertexAttribute(
                    index_buffer,   1,                    GLES20.GL_UNSIGNED_SHORT, false, 0, 0));
        }

        return mesh;
    }

    /**
     * Setup standard equirectangular sphere mesh used for drawing equirect images to a 3D scene.
     */
    protected void setupSphereMesh() {
        // The standard sphere uses 55 divisions. The inverted sphere and the plane use 35.
        this.sphereMesh         = createSphereBuffer(63, 55, false, false);
        this.invertedSphereMesh = createSphereBuffer(63, 35, false, true);
    }

    /**
     * Setup plane mesh used for drawing equirect images to clip space.
     */
    protected void setupPlaneMesh() {
        this.planeMesh = createSphereBuffer(63, 35, true, false);
    }


    /**
     * Setup quad mesh used for drawing rectilinear images to clip space.
     */
    protected void setupQuadMesh() {
        /* Initialize geometry */
        this.quadMesh = new Mesh();
        this.quadMesh.setMode(GLES20.GL_TRIANGLES);

        BufferObject vertex_buffer  = new BufferObject(QUAD_VERTICES, GLES20.GL_ARRAY_BUFFER);
        BufferObject index_buffer   = new BufferObject(QUAD_INDICES,  GLES20.GL_ELEMENT_ARRAY_BUFFER);

        // Each quad vertex is x, y, u, v, which gives a stride of 4 * 4 = 16 bytes with u,v at
        // byte 8. Positions span 0..1, and v runs opposite to y (y = 0 gives v = 1).
        final int stride = 4 * 4;

        this.quadMesh.setVertexBuffer (new ArrayObject.VertexAttribute(
                vertex_buffer, 2, GLES20.GL_FLOAT,          false, stride, 0));

        this.quadMesh.setTextureBuffer(new ArrayObject.VertexAttribute(
                vertex_buffer, 2, GLES20.GL_FLOAT,          false, stride, 2 * 4));

        // Indices 1,0,2 and 2,3,1 form the two triangles of the quad.
        this.quadMesh.setIndexBuffer(new ArrayObject.VertexAttribute(
                index_buffer,  1, GLES20.GL_UNSIGNED_SHORT, false, 0, 0));
    }

    /** Free resources */
    protected void cleanup(EGLContext context) {
        this.quadMesh.destroy();
        this.sphereMesh.destroy();
        this.planeMesh.destroy();
        this.shaderMultiplex.destroy();
        this.shaderPassthrough.destroy();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        /* release resources */
        if (null != this.shaderMultiplex) {
            // Cleanup is skipped when the multiplex program was never assigned, for example when
            // its shader failed to load.
            this.cleanup(null);
        }
    }

    /** Base uniform slot for the given camera */
    protected int uniformForCamera(int camera_index) {
        // For example, camera 3 gives 3 + 4 * 3 = 15.
        return MULTIPLEX_UNIFORM_CAMERA_BASE +
                (MULTIPLEX_UNIFORM_CAMERA_COUNT * camera_index);
    }

    /** Resolve input, output and texture uniforms */
    protected void resolveUniforms(ShaderProgram shaderMultiplex, ShaderProgram shaderPassthrough) {
        shaderMultiplex.bind();
        shaderMultiplex.setUniformLocation(MULTIPLEX_UNIFORM_CAMERA, "camera_tex");
        shaderMultiplex.setUniformLocation(MULTIPLEX_UNIFORM_ALPHA,  "alpha_tex");
        shaderMultiplex.setUniformLocation(MULTIPLEX_UNIFORM_MATRIX, "modelViewProjectionMatrix");

        // HashMap order does not matter here, because each slot comes from the mapped index, not
        // the iteration position. Uniform names take the form "<camera>_fov" and similar.
        for (String camera_name : this.cameraNames.keySet()) {
            int camera_index = uniformForCamera(this.cameraNames.get(camera_name));
            shaderMultiplex.setUniformLocation(camera_index + MULTIPLEX_UNIFORM_CAMERA_FOV,          camera_name + "_fov");
            shaderMultiplex.setUniformLocation(camera_index + MULTIPLEX_UNIFORM_CAMERA_PIXEL_OFFSET, camera_name + "_pixel_offset");
            shaderMultiplex.setUniformLocation(camera_index + MULTIPLEX_UNIFORM_CAMERA_OFFSET,       camera_name + "_offset");
            shaderMultiplex.setUniformLocation(camera_index + MULTIPLEX_UNIFORM_CAMERA_MATRIX,       camera_name + "_camera");
        }
        shaderMultiplex.unbind();

        /* configure passthrough shader uniforms */
        shaderPassthrough.bind();
        shaderPassthrough.setUniformLocation(PASSTHRU_UNIFORM_MATRIX,        "modelViewProjectionMatrix");
        shaderPassthrough.setUniformLocation(PASSTHRU_UNIFORM_CAMERA,        "camera_tex");
        shaderPassthrough.setUniformLocation(PASSTHRU_UNIFORM_SCALE,         "textureScale");
        shaderPassthrough.setUniformLocation(PASSTHRU_UNIFORM_OFFSET,        "textureOffset");
        shaderPassthrough.setUniformLocation(PASSTHRU_UNIFORM_TEXTURE_MATRIX,"texMatrix");
        shaderPassthrough.unbind();
    }

    /** Resolve input, output and texture uniforms */
    protected void resolveUniforms() {
        // Each program has its own uniform locations, so both the plain and the OES pair are
        // resolved.
        this.resolveUniforms(this.shaderMultiplex, this.shaderPassthrough);

        this.resolveUniforms(this.shaderMultiplexExternalOES, this.shaderPassthroughExternalOES);
    }

    /** Read resource text from /raw resources */
    protected String resourceText(Context context, int resource_id) {
        InputStream is = context.getResources().openRawResource(resource_id);
        try {
            return BublUtil.streamString(is);
        } catch(IOException ex) {
            // An unreadable raw resource becomes an unchecked exception.
            throw new RuntimeException(ex);
        }
    }

    /** Load shader program from resource ids */
    @SuppressWarnings("SameParameterValue")
    protected ShaderProgram loadShader(Context context, int vshader_id, int fshader_id, Map<String, String>defines) {
        final String TAG = "BublRenderer";

        Shader vertex_shader = new Shader(GLES20.GL_VERTEX_SHADER);
        // Base programs pass null defines. The OES programs pass SAMPLER_EXTERNAL_OES.
        if (!vertex_shader.compile(Shader.sourceDefines(resourceText(context, vshader_id), defines))) {
            Log.e(TAG, "Failed to compile vertex shader: " + vertex_shader.error());
            return null;
        }

        Shader fragment_shader = new Shader(GLES20.GL_FRAGMENT_SHADER);
        if (!fragment_shader.compile(Shader.sourceDefines(resourceText(context, fshader_id), defines))) {
            Log.e(TAG, "Failed to compile fragment shader: " + fragment_shader.error());
            return null;
        }

        ShaderProgram program = new ShaderProgram();
        program.attachShader(vertex_shader);
        program.attachShader(fragment_shader);

        /* setup attrib locations */
        program.setAttributeLocation(ATTRIB_VERTEX,          "position");
        // Attribute locations are set before linking, because GL applies bound attribute locations
        // only at link time.
        program.setAttributeLocation(ATTRIB_TEXTUREPOSITION, "texcoord");
        // Returns null on any compile or link failure, after logging.
        if (!program.link()) {
            Log.e(TAG, "Failed to link shader: " + program.error());
            return null;
        }

        return program;
    }

    /**
     * Get texture for calibration blend map. This will load the texture if it has not been loaded
     * previously.
     */
    protected Texture textureForCalibration(CameraCalibration calibration) {
        // Blend textures are cached per calibration uuid. A failed load is cached as null, so a
        // draw does not wait for the map again.
        Texture texture = this.calibrationAlpha.get(calibration.uuid);
        if (null == texture && !this.calibrationAlpha.containsKey(calibration.uuid))
            texture = registerCalibrationTexture(calibration);

        return texture;
    }

    /** Manually register calibration texture (invalidate existing, etc) */
    protected Texture registerCalibrationTexture(CameraCalibration calibration) {
        final Box<String> result = new Box<>();
        // waitForCompletion blocks the calling thread until the path arrives, and result.value
        // stays null if no path is delivered or an error is reported.
        BublStorage.sharedInstance(this.context).getCache().getCalibrationMapPath(context, calibration, (s, e) -> {
            result.value = (null == e) ? s : null;
        }).waitForCompletion();

        Texture texture = Texture.loadFromPNG(result.value);

        // Only a loaded texture replaces a loaded entry for this uuid; a failure is kept as null.
        if (null != texture) {
            this.calibrationAlpha.put(calibration.uuid, texture);
        } else {
            this.calibrationAlpha.putIfAbsent(calibration.uuid, null);
        }

        return texture;
    }

    /** Setup the root egl state (GLES20 context, etc.) */
    protected static void eglInit() {
        // Runs once; later calls return immediately.
        if (null == egl) {
            final int[] attrs = new int[] {
                    EGL10.EGL_RED_SIZE,   8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE,  8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_SURFACE_TYPE,    EGL10.EGL_WINDOW_BIT,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
            };

            egl        = (EGL10)EGLContext.getEGL();
            eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            if (!egl.eglInitialize(eglDisplay, null)) {
                throw new RuntimeException("EGL init failed");
            }

            final EGLConfig[] configs    = new EGLConfig[1];
            final int[]       ioConfigs  = new int[1];
            // Only the first matching config is requested: RGBA 8888, no depth, window surface,
            // ES2.
            egl.eglChooseConfig(eglDisplay, attrs, configs, configs.length, ioConfigs);
            if (ioConfigs[0] <= 0) {
                throw new RuntimeException("EGL config failed");
            }

            eglConfig  = configs[0];
            // eglContext is still null here, so the root context is created without a share
            // context.
            eglContext = eglCreateContext(eglConfig);

            if (null == eglContext) {
                throw new RuntimeException("EGL context creation failed");
            }

            /* create surface */
            eglSurface = eglCreateSurface(eglConfig);
        }
    }

    /** Create context which works with shared context */
    public static EGLContext eglCreateContext() {
        return eglCreateContext(eglConfig);
    }

    /** Create context which share data with the main context */
    public static EGLContext eglCreateContext(EGLConfig eglConfig) {
        final int[] aiContextAttribs = new int[] {
                EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL10.EGL_NONE
        };

        // Every later context shares objects with the root context, which lets meshes, programs
        // and textures be used from any view.
        EGLContext shareContext = (eglContext == null) ? EGL10.EGL_NO_CONTEXT : eglContext;
        // A null config falls back to the config chosen in eglInit.
        if (eglConfig == null) {
            eglConfig = BublRendererSharedState.eglConfig;
        }

        return egl.eglCreateContext(eglDisplay, eglConfig, shareContext, aiContextAttribs);
    }

    /** Set current egl context */
    public static void eglSetContext(EGLContext context, EGLSurface surface) {
        if (null == context)
            context = EGL10.EGL_NO_CONTEXT;

        if (null == surface)
            surface = EGL10.EGL_NO_SURFACE;

        // eglMakeCurrent is skipped when this context is already current, even if a different
        // surface is passed.
        if (!egl.eglGetCurrentContext().equals(context)) {
            egl.eglMakeCurrent(eglDisplay, surface, surface, context);
        }
    }

    /** Create small offscreen window surface */
    public static EGLSurface eglCreateSurface() {
        return eglCreateSurface(eglConfig);
    }

    /** Create small offscreen window surface; always uses the shared egl config */
    public static EGLSurface eglCreateSurface(EGLConfig eglConfig) {
        // A tiny 32x32 window surface backed by a SurfaceTexture lets a context be made current
        // without a real view.
        SurfaceTexture surface_texture = new SurfaceTexture(1);
        surface_texture.setDefaultBufferSize(32, 32);

        // The eglConfig parameter is ignored here.
        return egl.eglCreateWindowSurface(eglDisplay, BublRendererSharedState.eglConfig, surface_texture, null);
    }

    /** Destroy surface */
    public static void eglDestroySurface(EGLSurface surface) {
        if (null != surface) {
            egl.eglDestroySurface(eglDisplay, surface);
        }
    }

    /** Destroy context */
    public static void eglDestroyContext(EGLContext context) {
        if (null != context) {
            egl.eglDestroyContext(eglDisplay, context);
        }
    }

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        // Called by GLSurfaceView, so view contexts share objects with the root context.
        return eglCreateContext(config);
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        eglDestroyContext(context);
    }
}
