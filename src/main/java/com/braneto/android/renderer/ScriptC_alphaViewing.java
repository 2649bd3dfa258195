/*
 * Binds Java code to the RenderScript script built from the raw resource named alphaviewing. It
 * exposes the camera rotation, camera centre, field of view, and grid rows and columns as script
 * globals. Each setter writes a global by its export index and then caches the value for its
 * getter, and the getters never read back from the script. forEach_validate launches kernel slot 1
 * over an F32 output allocation with no input, using whatever globals were set before the call.
 */
package com.braneto.android.renderer;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.Float2;
import android.renderscript.Matrix4f;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class ScriptC_alphaViewing extends ScriptC {
    private static final String resourceName = "alphaviewing";

    /**
     * Looks up the raw resource id by name in the application's package; getIdentifier returns 0
     * when no such resource exists.
     */
    public ScriptC_alphaViewing(RenderScript rs) {
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier(
                resourceName, "raw", rs.getApplicationContext().getPackageName()));
    }

    public ScriptC_alphaViewing(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        elementF32_2 = Element.F32_2(rs);
        elementF32 = Element.F32(rs);
        elementI32 = Element.I32(rs);
    }
    private Element elementF32_2;
    private Element elementF32;
    private Element elementI32;

    private FieldPacker fieldPackerF32_2;
    private FieldPacker fieldPackerF32;
    private FieldPacker fieldPackerI32;

    private Matrix4f cameraRotation;
    private Float2 cameraCentre;
    private float cameraFov;
    private int rows;
    private int cols;
    private static final int cameraRotationVarIndex = 0;
    /**
     * A Matrix4f is packed as 16 floats, or 64 bytes, and sent without an element type. The cached
     * field holds the caller's matrix object, so get_cameraRotation returns that same object.
     */
    public synchronized void set_cameraRotation(Matrix4f v) {
        cameraRotation = v;
        FieldPacker fp = new FieldPacker(16*4);
        fp.addMatrix(v);
        setVar(cameraRotationVarIndex, fp);
    }

    public Matrix4f get_cameraRotation() {
        return cameraRotation;
    }

    private static final int cameraCentreVarIndex = 1;
    /**
     * Two floats, 8 bytes, are sent with the two-float element and a dims array of {1} that marks
     * a single value.
     */
    public synchronized void set_cameraCentre(Float2 v) {
        cameraCentre = v;
        FieldPacker fp = new FieldPacker(2*4);
        fp.addF32(v);
        int[] __dimArr = new int[] {1};
        setVar(cameraCentreVarIndex, fp, elementF32_2, __dimArr);
    }

    public Float2 get_cameraCentre() {
        return cameraCentre;
    }

    private static final int cameraFovVarIndex = 2;
    /**
     * setVar runs before the cache update, so if it throws, get_cameraFov still returns the
     * previous value.
     */
    public synchronized void set_cameraFov(float v) {
        setVar(cameraFovVarIndex, v);
        cameraFov = v;
    }

    public float get_cameraFov() {
        return cameraFov;
    }

    private static final int rowsVarIndex = 3;
    public synchronized void set_rows(int v) {
        setVar(rowsVarIndex, v);
        rows = v;
    }

    public int get_rows() {
        return rows;
    }

    private static final int colsVarIndex = 4;
    public synchronized void set_cols(int v) {
        setVar(colsVarIndex, v);
        cols = v;
    }

    public int get_cols() {
        return cols;
    }

    private static final int validateForEachIndex = 1;

    public void forEach_validate(Allocation aout) {
        // Throws RSRuntimeException before any launch when aout does not hold F32 elements.
        if (!aout.getType().getElement().isCompatible(elementF32)) {
            throw new RSRuntimeException("Type mismatch with F32!");
        }
        // With no input allocation and null launch options, the kernel only writes, and it runs
        // once for each cell of aout.
        forEach(validateForEachIndex, (Allocation) null, aout, null);
    }

}
