package com.braneto.android.standin;

import android.content.res.Resources;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for loading a RenderScript script (android.renderscript.ScriptC) under Robolectric, which
 * has no RenderScript runtime; and the kernels' bitcode can't be built here (no RenderScript
 * compiler), so none is shipped. A plain Robolectric shadow that runs no kernel: a script is
 * created from no bitcode and is only a handle. Robolectric's own RenderScript shadow gives the
 * context, elements, types and allocations; setting a script's globals and launching a forEach
 * kernel reach RenderScript's native calls, which do nothing there, so an output allocation keeps
 * what it held (zeros) and copyTo reads that back. Registered in
 * src/test/resources/robolectric.properties, so the tests and the start command use it.
 */
@Implements(ScriptC.class)
public class ScriptCStandIn {
    private static final AtomicLong scripts = new AtomicLong();

    @Implementation
    protected static long internalCreate(RenderScript rs, Resources resources, int resourceID) {
        return scripts.incrementAndGet();
    }
}
