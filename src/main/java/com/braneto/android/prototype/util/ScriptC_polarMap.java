/*
 * Binds a RenderScript kernel loaded from the raw resource polarmap. A float3 north vector, a
 * float polarBlend, and map row and column counts are pushed into the script's globals at slots 0
 * to 3. forEach_root then runs kernel root over an output allocation of single floats. Each setter
 * caches its value in a Java field that its getter returns, and the globals must be set before
 * launching for the kernel to use them.
 */
package com.braneto.android.prototype.util;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.Float3;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class ScriptC_polarMap extends ScriptC {
    private static final String __rs_resource_name = "polarmap";
    // Constructor
    public  ScriptC_polarMap(RenderScript rs) {
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                 __rs_resource_name, "raw",
                 rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_polarMap(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        __F32_3 = Element.F32_3(rs);
        __F32 = Element.F32(rs);
        __I32 = Element.I32(rs);
    }

    private final static int mExportForEachIdx_root = 0;
    private FieldPacker __rs_fp_F32;
    private FieldPacker __rs_fp_F32_3;
    private FieldPacker __rs_fp_I32;
    private final static int mExportVarIdx_north = 0;
    private Float3 mExportVar_north;
    /**
     * Sent with element type F32_3 and dimension {1}; the 16-byte packer matches RenderScript's
     * float3 layout, which is padded to the size of four floats even though only three are
     * written.
     */
    public synchronized void set_north(Float3 v) {
        mExportVar_north = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        int[] __dimArr = new int[1];
        __dimArr[0] = 1;
        setVar(mExportVarIdx_north, fp, __F32_3, __dimArr);
    }

    public Float3 get_north() {
        return mExportVar_north;
    }

    private final static int mExportVarIdx_polarBlend = 1;
    private float mExportVar_polarBlend;
    /**
     * As in the other scalar setters, the script is updated before the cached field.
     */
    public synchronized void set_polarBlend(float v) {
        setVar(mExportVarIdx_polarBlend, v);
        mExportVar_polarBlend = v;
    }

    public float get_polarBlend() {
        return mExportVar_polarBlend;
    }

    private final static int mExportVarIdx_rowsMap = 2;
    private int mExportVar_rowsMap;
    public synchronized void set_rowsMap(int v) {
        setVar(mExportVarIdx_rowsMap, v);
        mExportVar_rowsMap = v;
    }

    public int get_rowsMap() {
        return mExportVar_rowsMap;
    }

    private final static int mExportVarIdx_colsMap = 3;
    private int mExportVar_colsMap;
    public synchronized void set_colsMap(int v) {
        setVar(mExportVarIdx_colsMap, v);
        mExportVar_colsMap = v;
    }

    public int get_colsMap() {
        return mExportVar_colsMap;
    }

    public void forEach_root(Allocation aout) {
        // check aout
        if (!aout.getType().getElement().isCompatible(__F32)) {
            throw new RSRuntimeException("Type mismatch with F32!");
        }
        forEach(mExportForEachIdx_root, (Allocation) null, aout, null);
    }

    private Element __F32_3;
    private Element __F32;
    private Element __I32;
}
