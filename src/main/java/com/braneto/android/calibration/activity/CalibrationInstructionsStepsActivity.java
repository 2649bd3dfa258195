/*
 * Shows the calibration steps as HTML text and opens the thumbnails screen when the media button
 * is pressed. The options menu has a cancel action that goes back to settings; every other menu
 * item goes to the base class.
 */
package com.braneto.android.calibration.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.braneto.android.R;
import com.braneto.android.base.BublBaseActivity;
import com.braneto.android.ui.SettingsActivity;

public class CalibrationInstructionsStepsActivity extends BublBaseActivity {

    TextView stepsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_instructions_steps);

        // Fills stepsTextView, which is used on the next line.
        ButterKnife.inject(this);

        stepsTextView.setText(Html.fromHtml(getString(R.string.calibration_instructions_steps)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_calibration_instructions_steps, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int id = item.getItemId();
        // With FLAG_ACTIVITY_CLEAR_TOP, if a settings activity is already in the task, the
        // activities above it, this one among them, are finished instead of a new one being
        // stacked.
        if (id == R.id.action_cancel) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            handled = true;
        } else {
            // Items other than cancel get the base class's handling and its result.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Starts the thumbnails screen on top of this one, without any extras.
     */
    protected void goToMediaButtonPressed() {
        Intent intent = new Intent(this, CalibrationThumbnailsActivity.class);
        startActivity(intent);
    }
}
