/*
 * Wraps a RenderScript script loaded from the app's raw resources, mirroring each of its global
 * variables with a cached Java field plus a setter and getter, and launching its root kernel over
 * an output allocation. Each setter packs its value, pushes it to the script by a fixed slot index
 * and keeps a copy, so getters never read back from the script. Four matrices, four two-float
 * offsets and four floats come in TL, TR, BL and BR sets, next to row and column counts for a map
 * and an image. Values set before forEach_root are in the script when it launches.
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

public class ScriptC_viewingRegions extends ScriptC {
    /**
     * Looked up by the one-argument constructor as a raw resource in the application's own
     * package.
     */
    private static final String __rs_resource_name = "viewingregions";
    // Constructor
    public  ScriptC_viewingRegions(RenderScript rs) {
        // Resolves the resource id at runtime through getIdentifier, which returns 0 when no raw
        // resource of that name exists in the package.
        this(rs,
            rs.getApplicationContext().getResources(),
            rs.getApplicationContext().getResources().getIdentifier(
                __rs_resource_name, "raw",
                rs.getApplicationContext().getPackageName()));
    }

    /**
     * Element handles are built once here and reused by the vector setters and by the type check
     * in forEach_root.
     */
    public  ScriptC_viewingRegions(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        __F32_2 = Element.F32_2(rs);
        __F32 = Element.F32(rs);
        __I32 = Element.I32(rs);
        __I8 = Element.I8(rs);
    }

    private Element __F32_2;
    private Element __F32;
    private Element __I32;
    private Element __I8;
    private FieldPacker __rs_fp_F32_2;
    private FieldPacker __rs_fp_F32;
    private FieldPacker __rs_fp_I32;
    /**
     * Slot indexes 0 to 15 address the script's globals by position, so each must match the order
     * of the globals in the script.
     */
    private final static int mExportVarIdx_rotMatrixTL = 0;
    private Matrix4f mExportVar_rotMatrixTL;
    public synchronized void set_rotMatrixTL(Matrix4f v) {
        mExportVar_rotMatrixTL = v;
        // 64 bytes hold a 4x4 matrix of 4-byte floats, 16 values in all.
        FieldPacker fp = new FieldPacker(64);
        fp.addMatrix(v);
        // The matrix bytes are packed at this call, so later changes to v reach the script only
        // through another set call.
        setVar(mExportVarIdx_rotMatrixTL, fp);
    }

    /**
     * Returns the same reference last passed in, or null before any set; the getter is not
     * synchronized.
     */
    public Matrix4f get_rotMatrixTL() {
        return mExportVar_rotMatrixTL;
    }

    private final static int mExportVarIdx_rotMatrixTR = 1;
    private Matrix4f mExportVar_rotMatrixTR;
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

    private final static int mExportVarIdx_pixelOffsetTL = 4;
    private Float2 mExportVar_pixelOffsetTL;
    public synchronized void set_pixelOffsetTL(Float2 v) {
        mExportVar_pixelOffsetTL = v;
        // 8 bytes fit two 4-byte floats, the x and y of the offset.
        FieldPacker fp = new FieldPacker(8);
        fp.addF32(v);
        int[] __dimArr = new int[1];
        __dimArr[0] = 1;
        // Passing the F32_2 element and a one-entry dimension array of 1 describes the global as a
        // single two-float vector.
        setVar(mExportVarIdx_pixelOffsetTL, fp, __F32_2, __dimArr);
    }

    public Float2 get_pixelOffsetTL() {
        return mExportVar_pixelOffsetTL;
    }

    private final static int mExportVarIdx_pixelOffsetTR = 5;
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

    private final static int mExportVarIdx_pixelOffsetBL = 6;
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

    private final static int mExportVarIdx_pixelOffsetBR = 7;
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

    private final static int mExportVarIdx_fovTL = 8;
    private float mExportVar_fovTL;
    public synchronized void set_fovTL(float v) {
        // Scalar setters push to the script before caching, while the matrix and offset setters
        // cache first, so a throwing setVar leaves the cached float unchanged.
        setVar(mExportVarIdx_fovTL, v);
        mExportVar_fovTL = v;
    }

    /**
     * Returns 0 until set_fovTL has been called.
     */
    public float get_fovTL() {
        return mExportVar_fovTL;
    }

    private final static int mExportVarIdx_fovTR = 9;
    private float mExportVar_fovTR;
    public synchronized void set_fovTR(float v) {
        setVar(mExportVarIdx_fovTR, v);
        mExportVar_fovTR = v;
    }

    public float get_fovTR() {
        return mExportVar_fovTR;
    }

    private final static int mExportVarIdx_fovBL = 10;
    private float mExportVar_fovBL;
    public synchronized void set_fovBL(float v) {
        setVar(mExportVarIdx_fovBL, v);
        mExportVar_fovBL = v;
    }

    public float get_fovBL() {
        return mExportVar_fovBL;
    }

    private final static int mExportVarIdx_fovBR = 11;
    private float mExportVar_fovBR;
    public synchronized void set_fovBR(float v) {
        setVar(mExportVarIdx_fovBR, v);
        mExportVar_fovBR = v;
    }

    public float get_fovBR() {
        return mExportVar_fovBR;
    }

    private final static int mExportVarIdx_rowsMap = 12;
    private int mExportVar_rowsMap;
    /**
     * Integer counts go to the script through the int overload of setVar; no range check is done
     * here.
     */
    public synchronized void set_rowsMap(int v) {
        setVar(mExportVarIdx_rowsMap, v);
        mExportVar_rowsMap = v;
    }

    public int get_rowsMap() {
        return mExportVar_rowsMap;
    }

    private final static int mExportVarIdx_colsMap = 13;
    private int mExportVar_colsMap;
    public synchronized void set_colsMap(int v) {
        setVar(mExportVarIdx_colsMap, v);
        mExportVar_colsMap = v;
    }

    public int get_colsMap() {
        return mExportVar_colsMap;
    }

    private final static int mExportVarIdx_rowsImage = 14;
    private int mExportVar_rowsImage;
    public synchronized void set_rowsImage(int v) {
        setVar(mExportVarIdx_rowsImage, v);
        mExportVar_rowsImage = v;
    }

    public int get_rowsImage() {
        return mExportVar_rowsImage;
    }

    private final static int mExportVarIdx_colsImage = 15;
    private int mExportVar_colsImage;
    public synchronized void set_colsImage(int v) {
        setVar(mExportVarIdx_colsImage, v);
        mExportVar_colsImage = v;
    }

    public int get_colsImage() {
        return mExportVar_colsImage;
    }

    /**
     * Root kernel slot; forEach targets kernels by this index as setVar targets globals.
     */
    private final static int mExportForEachIdx_root = 0;
    public void forEach_root(Allocation aout) {
        // check aout
        if (!aout.getType().getElement().isCompatible(__I8)) {
            throw new RSRuntimeException("Type mismatch with I8!");
        }
        // A null input allocation means the kernel runs with output only, over every cell of aout,
        // and the trailing null passes no extra user data.
        forEach(mExportForEachIdx_root, (Allocation) null, aout, null);
    }

}
