/*
 * Binds Java code to the RenderScript script built from the raw resource named alphapolar. Each
 * setter writes one script global by its export index and keeps the value in a Java field. The
 * matching getter returns that field and never reads the script, so before any set it returns null
 * or 0. forEach_generate launches kernel slot 1 with no input and writes F32 values into the given
 * allocation, so the globals it uses should be set before the call.
 */
package com.braneto.android.renderer;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.Float3;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class ScriptC_alphaPolar extends ScriptC {
    private static final String mResourceName = "alphapolar";

    /**
     * Looks up the raw resource id by name in the application's package; getIdentifier returns 0
     * when no such resource exists.
     */
    public ScriptC_alphaPolar(RenderScript rs) {
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier(
                mResourceName, "raw", rs.getApplicationContext().getPackageName()));
    }

    public ScriptC_alphaPolar(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        elementF32_3 = Element.F32_3(rs);
        elementF32 = Element.F32(rs);
        elementI32 = Element.I32(rs);
    }
    private Element elementF32_3;
    private Element elementF32;
    private Element elementI32;

    private FieldPacker fieldPackerF32_3;
    private FieldPacker fieldPackerF32;
    private FieldPacker fieldPackerI32;

    private Float3 mExportVar_north;
    private float mExportVar_polarBlend;
    private int mExportVar_rows;
    private int mExportVar_cols;
    private static final int mExportVarIdx_north = 0;
    /**
     * The packer is sized for four floats because a RenderScript float3 takes the space of a
     * float4. The dims array {1} marks a single value, not an array. get_north returns the same
     * Float3 object that was passed in.
     */
    public synchronized void set_north(Float3 v) {
        mExportVar_north = v;
        FieldPacker fp = new FieldPacker(4*4);
        fp.addF32(v);
        int[] __dimArr = new int[] {1};
        setVar(mExportVarIdx_north, fp, elementF32_3, __dimArr);
    }

    public Float3 get_north() {
        return mExportVar_north;
    }

    private static final int mExportVarIdx_polarBlend = 1;
    /**
     * setVar runs before the cache update, so if it throws, get_polarBlend still returns the
     * previous value.
     */
    public synchronized void set_polarBlend(float v) {
        setVar(mExportVarIdx_polarBlend, v);
        mExportVar_polarBlend = v;
    }

    public float get_polarBlend() {
        return mExportVar_polarBlend;
    }

    private static final int mExportVarIdx_rows = 2;
    public synchronized void set_rows(int v) {
        setVar(mExportVarIdx_rows, v);
        mExportVar_rows = v;
    }

    public int get_rows() {
        return mExportVar_rows;
    }

    private static final int mExportVarIdx_cols = 3;
    public synchronized void set_cols(int v) {
        setVar(mExportVarIdx_cols, v);
        mExportVar_cols = v;
    }

    public int get_cols() {
        return mExportVar_cols;
    }

    private static final int mExportForEachIdx_generate = 1;

    public void forEach_generate(Allocation aout) {
        // Checks the element type before the launch and throws RSRuntimeException if the
        // allocation does not hold F32 values.
        if (!aout.getType().getElement().isCompatible(elementF32)) {
            throw new RSRuntimeException("Type mismatch with F32!");
        }
        // With no input allocation and null launch options, the kernel runs once for each cell of
        // aout.
        forEach(mExportForEachIdx_generate, (Allocation) null, aout, null);
    }

}
