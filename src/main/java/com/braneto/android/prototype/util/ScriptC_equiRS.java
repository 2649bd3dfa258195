/*
 * Binds a RenderScript kernel loaded from a raw resource and feeds it parameters for four parts
 * named TL, TR, BL and BR. Each part gets a rotation matrix, camera and pixel offsets, a field of
 * view, a radius and an alpha mask; map and image sizes and one shared input allocation are passed
 * as well. Each setter caches its value in a Java field and pushes it into the script global at a
 * fixed slot index. Each getter returns that cached field without reading the script. forEach_root
 * then runs kernel root over a U8_4 output, so the globals must be set before launching.
 */
package com.braneto.android.prototype.util;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.Float2;
import android.renderscript.Matrix4f;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class ScriptC_equiRS extends ScriptC {
    /**
     * Raw resource name that the one-argument constructor looks up in the application's package;
     * the script can only load if a raw resource with this name exists there.
     */
    private static final String __rs_resource_name = "equirs";
    // Constructor
    public  ScriptC_equiRS(RenderScript rs) {
        // Resolves the resource id by name at runtime through the RenderScript context, then
        // delegates to the three-argument constructor; getIdentifier returns 0 when no such
        // resource exists.
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                 __rs_resource_name, "raw",
                 rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_equiRS(RenderScript rs, Resources resources, int id) {
        // The superclass loads the script first; the Element descriptors below are then created
        // for the same RenderScript context and reused by the vector setters and forEach_root.
        super(rs, resources, id);
        __F32_2 = Element.F32_2(rs);
        __F32 = Element.F32(rs);
        __I32 = Element.I32(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        __U8_4 = Element.U8_4(rs);
    }

    /**
     * Kernel slot 0 is the only one launched here, through forEach_root.
     */
    private final static int mExportForEachIdx_root = 0;
    private FieldPacker __rs_fp_F32;
    private FieldPacker __rs_fp_F32_2;
    private FieldPacker __rs_fp_I32;
    private FieldPacker __rs_fp_ALLOCATION;
    /**
     * Slot indexes 0 to 28 address the script's globals in order, and each setter passes its own
     * constant to setVar, so a wrong number would write into a different global, possibly of a
     * different size.
     */
    private final static int mExportVarIdx_rotMatrixTL = 0;
    private Matrix4f mExportVar_rotMatrixTL;
    /**
     * Caches the matrix, then packs and sends it; synchronized on this object, so two setters
     * cannot interleave one thread's cache write with another thread's setVar.
     */
    public synchronized void set_rotMatrixTL(Matrix4f v) {
        mExportVar_rotMatrixTL = v;
        // 64 bytes hold the sixteen 4-byte floats of a 4x4 matrix.
        FieldPacker fp = new FieldPacker(64);
        fp.addMatrix(v);
        setVar(mExportVarIdx_rotMatrixTL, fp);
    }

    /**
     * Returns the last value passed to the setter, or null before any call.
     */
    public Matrix4f get_rotMatrixTL() {
        return mExportVar_rotMatrixTL;
    }

    private final static int mExportVarIdx_rotMatrixTR = 1;
    private Matrix4f mExportVar_rotMatrixTR;
    /**
     * Same packing as set_rotMatrixTL, into slot 1; the four rotation matrices occupy slots 0 to 3
     * in TL, TR, BL, BR order.
     */
    public synchronized void set_rotMatrixTR(Matrix4f v) {
        mExportVar_rotMatrixTR = v;
        FieldPacker fp = new FieldPacker(64);
        fp.addMatrix(v);
        setVar(mExportVarIdx_rotMatrixTR, fp);
    }

    public Matrix4f get_rotMatrixTR() {
        return mExportVar_rotMatrixTR;
    }

    private final static int mExportVarIdx_rotMatrixBL = 2;
    private Matrix4f mExportVar_rotMatrixBL;
    public synchronized void set_rotMatrixBL(Matrix4f v) {
        mExportVar_rotMatrixBL = v;
        FieldPacker fp = new FieldPacker(64);
        fp.addMatrix(v);
        setVar(mExportVarIdx_rotMatrixBL, fp);
    }

    public Matrix4f get_rotMatrixBL() {
        return mExportVar_rotMatrixBL;
    }

    private final static int mExportVarIdx_rotMatrixBR = 3;
    private Matrix4f mExportVar_rotMatrixBR;
    public synchronized void set_rotMatrixBR(Matrix4f v) {
        mExportVar_rotMatrixBR = v;
        FieldPacker fp = new FieldPacker(64);
        fp.addMatrix(v);
        setVar(mExportVarIdx_rotMatrixBR, fp);
    }

    public Matrix4f get_rotMatrixBR() {
        return mExportVar_rotMatrixBR;
    }

    private final static int mExportVarIdx_cameraOffsetTL = 4;
    private Float2 mExportVar_cameraOffsetTL;
    /**
     * A Float2 needs 8 bytes, two 4-byte floats; unlike the matrices it is sent with an explicit
     * element type and dimension.
     */
    public synchronized void set_cameraOffsetTL(Float2 v) {
        mExportVar_cameraOffsetTL = v;
        FieldPacker fp = new FieldPacker(8);
        fp.addF32(v);
        // A dimension array of {1} together with __F32_2 describes a single float2 value rather
        // than an array of them.
        int[] __dimArr = new int[1];
        __dimArr[0] = 1;
        setVar(mExportVarIdx_cameraOffsetTL, fp, __F32_2, __dimArr);
    }

    public Float2 get_cameraOffsetTL() {
        return mExportVar_cameraOffsetTL;
    }

    private final static int mExportVarIdx_cameraOffsetTR = 5;
    private Float2 mExportVar_cameraOffsetTR;
    /**
     * Camera offsets use slots 4 to 7 and pixel offsets use slots 8 to 11, in the same TL, TR, BL,
     * BR order as the matrices.
     */
    public synchronized void set_cameraOffsetTR(Float2 v) {
        mExportVar_cameraOffsetTR = v;
        FieldPacker fp = new FieldPacker(8);
        fp.addF32(v);
        int[] __dimArr = new int[1];
        __dimArr[0] = 1;
        setVar(mExportVarIdx_cameraOffsetTR, fp, __F32_2, __dimArr);
    }

    public Float2 get_cameraOffsetTR() {
        return mExportVar_cameraOffsetTR;
    }

    private final static int mExportVarIdx_cameraOffsetBL = 6;
    private Float2 mExportVar_cameraOffsetBL;
    public synchronized void set_cameraOffsetBL(Float2 v) {
        mExportVar_cameraOffsetBL = v;
        FieldPacker fp = new FieldPacker(8);
        fp.addF32(v);
        int[] __dimArr = new int[1];
        __dimArr[0] = 1;
        setVar(mExportVarIdx_cameraOffsetBL, fp, __F32_2, __dimArr);
    }

    public Float2 get_cameraOffsetBL() {
        return mExportVar_cameraOffsetBL;
    }

    private final static int mExportVarIdx_cameraOffsetBR = 7;
    private Float2 mExportVar_cameraOffsetBR;
    public synchronized void set_cameraOffsetBR(Float2 v) {
        mExportVar_cameraOffsetBR = v;
        FieldPacker fp = new FieldPacker(8);
        fp.addF32(v);
        int[] __dimArr = new int[1];
        __dimArr[0] = 1;
        setVar(mExportVarIdx_cameraOffsetBR, fp, __F32_2, __dimArr);
    }

    public Float2 get_cameraOffsetBR() {
        return mExportVar_cameraOffsetBR;
    }

    private final static int mExportVarIdx_pixelOffsetTL = 8;
    private Float2 mExportVar_pixelOffsetTL;
    /**
     * Packing is identical to the camera offsets; only the slot differs.
     */
    public synchronized void set_pixelOffsetTL(Float2 v) {
        mExportVar_pixelOffsetTL = v;
        FieldPacker fp = new FieldPacker(8);
        fp.addF32(v);
        int[] __dimArr = new int[1];
        __dimArr[0] = 1;
        setVar(mExportVarIdx_pixelOffsetTL, fp, __F32_2, __dimArr);
    }

    public Float2 get_pixelOffsetTL() {
        return mExportVar_pixelOffsetTL;
    }

    private final static int mExportVarIdx_pixelOffsetTR = 9;
    private Float2 mExportVar_pixelOffsetTR;
    public synchronized void set_pixelOffsetTR(Float2 v) {
        mExportVar_pixelOffsetTR = v;
        FieldPacker fp = new FieldPacker(8);
        fp.addF32(v);
        int[] __dimArr = new int[1];
        __dimArr[0] = 1;
        setVar(mExportVarIdx_pixelOffsetTR, fp, __F32_2, __dimArr);
    }

    public Float2 get_pixelOffsetTR() {
        return mExportVar_pixelOffsetTR;
    }

    private final static int mExportVarIdx_pixelOffsetBL = 10;
    private Float2 mExportVar_pixelOffsetBL;
    public synchronized void set_pixelOffsetBL(Float2 v) {
        mExportVar_pixelOffsetBL = v;
        FieldPacker fp = new FieldPacker(8);
        fp.addF32(v);
        int[] __dimArr = new int[1];
        __dimArr[0] = 1;
        setVar(mExportVarIdx_pixelOffsetBL, fp, __F32_2, __dimArr);
    }

    public Float2 get_pixelOffsetBL() {
        return mExportVar_pixelOffsetBL;
    }

    private final static int mExportVarIdx_pixelOffsetBR = 11;
    private Float2 mExportVar_pixelOffsetBR;
    public synchronized void set_pixelOffsetBR(Float2 v) {
        mExportVar_pixelOffsetBR = v;
        FieldPacker fp = new FieldPacker(8);
        fp.addF32(v);
        int[] __dimArr = new int[1];
        __dimArr[0] = 1;
        setVar(mExportVarIdx_pixelOffsetBR, fp, __F32_2, __dimArr);
    }

    public Float2 get_pixelOffsetBR() {
        return mExportVar_pixelOffsetBR;
    }

    private final static int mExportVarIdx_fovTL = 12;
    private float mExportVar_fovTL;
    /**
     * Scalar floats use setVar's float overload without a FieldPacker. Here setVar runs before the
     * cache is updated, so if it throws, the cached field keeps its old value; the vector setters
     * have already overwritten theirs by that point.
     */
    public synchronized void set_fovTL(float v) {
        setVar(mExportVarIdx_fovTL, v);
        mExportVar_fovTL = v;
    }

    /**
     * Reads 0.0f until set_fovTL has been called, because the field keeps Java's default value.
     */
    public float get_fovTL() {
        return mExportVar_fovTL;
    }

    private final static int mExportVarIdx_fovTR = 13;
    private float mExportVar_fovTR;
    public synchronized void set_fovTR(float v) {
        setVar(mExportVarIdx_fovTR, v);
        mExportVar_fovTR = v;
    }

    public float get_fovTR() {
        return mExportVar_fovTR;
    }

    private final static int mExportVarIdx_fovBL = 14;
    private float mExportVar_fovBL;
    public synchronized void set_fovBL(float v) {
        setVar(mExportVarIdx_fovBL, v);
        mExportVar_fovBL = v;
    }

    public float get_fovBL() {
        return mExportVar_fovBL;
    }

    private final static int mExportVarIdx_fovBR = 15;
    private float mExportVar_fovBR;
    public synchronized void set_fovBR(float v) {
        setVar(mExportVarIdx_fovBR, v);
        mExportVar_fovBR = v;
    }

    public float get_fovBR() {
        return mExportVar_fovBR;
    }

    private final static int mExportVarIdx_radiusTL = 16;
    private float mExportVar_radiusTL;
    /**
     * Radius values sit in slots 16 to 19, right after the four field-of-view slots 12 to 15.
     */
    public synchronized void set_radiusTL(float v) {
        setVar(mExportVarIdx_radiusTL, v);
        mExportVar_radiusTL = v;
    }

    public float get_radiusTL() {
        return mExportVar_radiusTL;
    }

    private final static int mExportVarIdx_radiusTR = 17;
    private float mExportVar_radiusTR;
    public synchronized void set_radiusTR(float v) {
        setVar(mExportVarIdx_radiusTR, v);
        mExportVar_radiusTR = v;
    }

    public float get_radiusTR() {
        return mExportVar_radiusTR;
    }

    private final static int mExportVarIdx_radiusBL = 18;
    private float mExportVar_radiusBL;
    public synchronized void set_radiusBL(float v) {
        setVar(mExportVarIdx_radiusBL, v);
        mExportVar_radiusBL = v;
    }

    public float get_radiusBL() {
        return mExportVar_radiusBL;
    }

    private final static int mExportVarIdx_radiusBR = 19;
    private float mExportVar_radiusBR;
    public synchronized void set_radiusBR(float v) {
        setVar(mExportVarIdx_radiusBR, v);
        mExportVar_radiusBR = v;
    }

    public float get_radiusBR() {
        return mExportVar_radiusBR;
    }

    private final static int mExportVarIdx_rowsMap = 20;
    private int mExportVar_rowsMap;
    /**
     * Map and image sizes are 32-bit ints in slots 20 to 23; no range is checked here, so zero or
     * a negative value reaches the script unchanged.
     */
    public synchronized void set_rowsMap(int v) {
        setVar(mExportVarIdx_rowsMap, v);
        mExportVar_rowsMap = v;
    }

    public int get_rowsMap() {
        return mExportVar_rowsMap;
    }

    private final static int mExportVarIdx_colsMap = 21;
    private int mExportVar_colsMap;
    public synchronized void set_colsMap(int v) {
        setVar(mExportVarIdx_colsMap, v);
        mExportVar_colsMap = v;
    }

    public int get_colsMap() {
        return mExportVar_colsMap;
    }

    private final static int mExportVarIdx_rowsImage = 22;
    private int mExportVar_rowsImage;
    public synchronized void set_rowsImage(int v) {
        setVar(mExportVarIdx_rowsImage, v);
        mExportVar_rowsImage = v;
    }

    public int get_rowsImage() {
        return mExportVar_rowsImage;
    }

    private final static int mExportVarIdx_colsImage = 23;
    private int mExportVar_colsImage;
    public synchronized void set_colsImage(int v) {
        setVar(mExportVarIdx_colsImage, v);
        mExportVar_colsImage = v;
    }

    public int get_colsImage() {
        return mExportVar_colsImage;
    }

    private final static int mExportVarIdx_inputFullQuad = 24;
    private Allocation mExportVar_inputFullQuad;
    /**
     * An Allocation global is bound through setVar's Allocation overload rather than packed into
     * bytes, and the cache holds the very object the caller passed in.
     */
    public synchronized void set_inputFullQuad(Allocation v) {
        setVar(mExportVarIdx_inputFullQuad, v);
        mExportVar_inputFullQuad = v;
    }

    public Allocation get_inputFullQuad() {
        return mExportVar_inputFullQuad;
    }

    private final static int mExportVarIdx_alphaMaskTL = 25;
    private Allocation mExportVar_alphaMaskTL;
    /**
     * Alpha masks take slots 25 to 28, one Allocation each for TL, TR, BL and BR, after the shared
     * input in slot 24.
     */
    public synchronized void set_alphaMaskTL(Allocation v) {
        setVar(mExportVarIdx_alphaMaskTL, v);
        mExportVar_alphaMaskTL = v;
    }

    public Allocation get_alphaMaskTL() {
        return mExportVar_alphaMaskTL;
    }

    private final static int mExportVarIdx_alphaMaskTR = 26;
    private Allocation mExportVar_alphaMaskTR;
    public synchronized void set_alphaMaskTR(Allocation v) {
        setVar(mExportVarIdx_alphaMaskTR, v);
        mExportVar_alphaMaskTR = v;
    }

    public Allocation get_alphaMaskTR() {
        return mExportVar_alphaMaskTR;
    }

    private final static int mExportVarIdx_alphaMaskBL = 27;
    private Allocation mExportVar_alphaMaskBL;
    public synchronized void set_alphaMaskBL(Allocation v) {
        setVar(mExportVarIdx_alphaMaskBL, v);
        mExportVar_alphaMaskBL = v;
    }

    public Allocation get_alphaMaskBL() {
        return mExportVar_alphaMaskBL;
    }

    private final static int mExportVarIdx_alphaMaskBR = 28;
    private Allocation mExportVar_alphaMaskBR;
    public synchronized void set_alphaMaskBR(Allocation v) {
        setVar(mExportVarIdx_alphaMaskBR, v);
        mExportVar_alphaMaskBR = v;
    }

    public Allocation get_alphaMaskBR() {
        return mExportVar_alphaMaskBR;
    }

    /**
     * Runs kernel root with no input allocation, so the script draws its data from the globals set
     * above and only writes into aout.
     */
    public void forEach_root(Allocation aout) {
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // With a null input and null launch options, the output allocation's own dimensions set
        // the range the kernel runs over.
        forEach(mExportForEachIdx_root, (Allocation) null, aout, null);
    }

    /**
     * Element descriptors are created once in the constructor; __F32_2 goes with each float2
     * setVar, and __U8_4 is compared in forEach_root.
     */
    private Element __F32_2;
    private Element __F32;
    private Element __I32;
    private Element __ALLOCATION;
    private Element __U8_4;
}
