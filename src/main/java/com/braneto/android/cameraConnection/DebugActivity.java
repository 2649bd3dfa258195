/*
 * Lists five debug rows for a camera provider passed in the intent extras: two action rows and
 * three firmware version rows. When the provider is authorized, onCreate queries the camera's info
 * asynchronously, fills the version rows, and refreshes the list on the UI thread. Tapping the
 * first row without an authorized provider opens a dialog that builds a provider from an entered
 * address, stores it and returns it as the activity result. The second row clears the storage
 * cache.
 */
package com.braneto.android.cameraConnection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Task;

import com.braneto.android.R;
import com.braneto.android.base.BublBaseListActivity;
import com.braneto.android.camera.CameraProvider;
import com.braneto.android.scarlet.Osc;
import com.braneto.android.storage.BublProviderUtils;
import com.braneto.android.storage.BublStorage;

import java.util.ArrayList;

public class DebugActivity extends BublBaseListActivity {
	private CameraProvider cameraProvider = null;

	/**
	 * Key is shown on the first line of a two-line list row and value on the second; value is
	 * changed in place when versions arrive.
	 */
	private class Tuple {
		public Tuple(String k, String v) {
			key = k;
			value = v;
		}
		public String key;
		public String value;
	}

	/**
	 * Row order matters: positions 0 and 1 are matched in onListItemClick, and positions 2 to 4
	 * are overwritten by the info callback.
	 */
	private final ArrayList<Tuple> cellList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cameraProvider = (CameraProvider)BublProviderUtils.getProviderFromBundle(this, getIntent().getExtras());

		cellList.add(new Tuple("Manual Connect", ""));
        cellList.add(new Tuple("Clear Cache", ""));
		cellList.add(new Tuple("TI Version", "Not Set"));
		cellList.add(new Tuple("Altera Version", "Not Set"));
		cellList.add(new Tuple("Atmel Version", "Not Set"));

		// The stock ArrayAdapter only writes an item's toString into text1, so this override sets
		// both lines from the Tuple itself.
		ArrayAdapter<Tuple> adapter = new ArrayAdapter<Tuple>(this, android.R.layout.simple_list_item_2, android.R.id.text1, cellList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				TextView text2 = (TextView) view.findViewById(android.R.id.text2);

				Tuple data = cellList.get(position);
				text1.setText(data.key);
				text2.setText(data.value);

				return view;
			}
		};

		setListAdapter(adapter);

		// Without an authorized provider the version rows keep their "Not Set" text.
		if (cameraProvider == null || !cameraProvider.isAuthorized())
			return;

		cameraProvider.getCameraManager().getInfo().continueWithTask((Task<Osc.Info> task) -> {
			if (!task.isFaulted()) {
				Osc.Info info = task.getResult();
				cellList.get(2).value = info.getFirmwareVersion();
				cellList.get(3).value = info.getBublAlteraVersion();
				cellList.get(4).value = info.getBublAtmelVersion();
			}

			// Runs on success and failure alike; after a failure the rows still read "Not Set".
			runOnUiThread(adapter::notifyDataSetChanged);

			return null;
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		switch(position) {
			case 0:
				// With an already authorized provider, the manual connect row does nothing.
				if (cameraProvider != null && cameraProvider.isAuthorized())
					break;
				else
					connectIPAddress();
				break;
			case 1:
				BublStorage.sharedInstance().clearCache(this);
				break;
			default:
				Log.i("Bubl", "Not a button");
		}
	}

	/**
	 * The progress callback shows a toast each time the command reports InProgress; the final
	 * toast names the /logs/ folder or the failure, preferring the Osc error's message when one is
	 * present.
	 */
	protected void saveDebugLogs() {

		cameraProvider.getCameraManager().bublLogs(commandStatus -> {
			Osc.CommandState commandState = commandStatus.getState();
			if (commandState != null && commandState == Osc.CommandState.InProgress)
				toast(getString(R.string.camera_exporting_logs));
		})
		.continueWithTask(task -> {
			runOnUiThread(() -> {
				if (task.isFaulted()) {
					Osc.Error error = ((Osc.Exception)task.getError()).getError();
					toast(String.format(getString(R.string.camera_settings_sd_card_log_failed), error != null ? error.getMessage() : task.getError().getMessage()));
				} else {
					toast(String.format(getString(R.string.camera_settings_sd_card_log_complete), "/logs/"));
				}
			});

			return null;
		});

	}

	protected void connectIPAddress() {
		// Builds the dialog on the UI thread; the input starts with CameraProvider.HOST, and the
		// positive button turns the edited text into a provider.
		runOnUiThread(() -> {
			String ipAddress = CameraProvider.HOST;
			String hardwareId = "Braneto-Debug";
			String macAddress = hardwareId;

			final AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getString(R.string.notification_camera_prompt_connection_alert_title));
			alert.setMessage(getString(R.string.notification_camera_prompt_connection_alert_message));

			// Set an EditText view to get user input
			final EditText input = new EditText(this);
			input.setText(ipAddress);
			alert.setView(input);


			alert.setPositiveButton(getString(R.string.notification_camera_prompt_connection_alert_action_positive), (DialogInterface dialog, int whichButton) -> {
				// The new provider uses one fixed debug id as both its hardware id and its MAC
				// value, and is pointed at the entered host on CameraProvider.PORT.
				cameraProvider = new CameraProvider(this, hardwareId, macAddress);
				cameraProvider.connectHint(input.getText().toString(), CameraProvider.PORT);
				cameraProvider.onConnection(true);

				Intent resultIntent = new Intent();

				// The stored provider is also packed into the result intent, so the caller
				// receives it along with RESULT_OK.
				if (cameraProvider != null) {
					BublStorage.sharedInstance(this).addProvider(cameraProvider);

					BublProviderUtils.createBundleWithProvider(cameraProvider, resultIntent);
					setResult(Activity.RESULT_OK, resultIntent);
				} else {
					setResult(Activity.RESULT_CANCELED, resultIntent);
				}

				finish();
			});

			alert.show();
		});
	}
}
