/*
 * Checks that a calibration error's localized description depends only on its numeric code, and
 * that an error parsed from text that is not JSON falls back to the general message.
 */
package com.braneto.android.bublcloud;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.braneto.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The kinds of a failed calibration that the upload screen tells apart, by the server's error code. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationErrorTest {

    @Test
    public void codesGiveFeaturesLightingOrGeneral() {
        Context context = RuntimeEnvironment.getApplication();
        String features = context.getString(R.string.calibration_upload_process_error_features);
        String lighting = context.getString(R.string.calibration_upload_process_error_lighting);
        String general = context.getString(R.string.calibration_upload_process_error_general);
        // Indexed by code: code 3 gives lighting, codes 2 and 4 to 7 give features, and codes 0, 1
        // and 8 give general.
        String[] expected = {general, general, features, lighting, features, features, features, features, general};
        for (int code = 0; code < expected.length; code++) {
            assertEquals("code " + code, expected[code], new BWS.Calibration.Error(code, "", "").localizedErrorDescription(context));
        }
        // Input that cannot be parsed still yields an error object, described with the general
        // message.
        assertEquals(general, BWS.Calibration.Error.fromJson("not json").localizedErrorDescription(context));
    }
}
