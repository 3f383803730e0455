/*
 * Shows the last log content and lets the user upload the logs while a progress dialog follows the
 * upload. The log is read on a background thread, then shown on the main thread and scrolled to
 * its end. In onResume the activity's Handler is given to WebClient.sInstance, and progress
 * messages reach handleMessage through it. The dialog is created when sending starts and is
 * dismissed when progress reaches the total or when the activity is destroyed.
 */
package com.teldetor.mobile;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DebugActivity extends AppCompatActivity implements
		View.OnClickListener,
		Handler.Callback {

	private Handler mHandler;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler(this);
		setContentView(R.layout.activity_debug);
		findViewById(R.id.send).setOnClickListener(this);
		loadLog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (WebClient.sInstance != null)
			WebClient.sInstance.setCurrentActivityHandler(mHandler);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returns false while finishing so that no dialog is touched on an activity being torn
		// down.
		if (isFinishing())
			return false;
		// log upload progress
		if (msg.what == Messages.VISIO_PROGRESS) {
			Bundle b = msg.getData();
			int progress = b.getInt("progress");
			int total = b.getInt("total");
			if (mProgressDialog != null) {
				// The dialog is indeterminate until the first message, which switches it to
				// determinate with the real total.
				if (mProgressDialog.isIndeterminate()) {
					mProgressDialog.setIndeterminate(false);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgressDialog.setMax(total);
				}
				// For example, with a total of 500, a progress of 200 shows 200 of 500, and a
				// progress of 500 dismisses the dialog.
				if (total == progress) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				} else
					mProgressDialog.setProgress(progress);
			}
		} else {
			Log.w("Message " + msg.what + " not processed in DebugActivity");
			return false;
		}
		return true;
	}

	private void loadLog() {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(() -> {
			final String content = Log.getLastLogContent();
			handler.post(() -> {
				TextView txt = findViewById(R.id.content);
				txt.setText(content);
				ScrollView sv = findViewById(R.id.content_scroll);
				// Posted so the scroll runs after the new text is laid out. Scrolling at once
				// would use the old content height.
				sv.post(() -> sv.fullScroll(View.FOCUS_DOWN));
			});
		});
		executor.shutdown();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.send) {
			if (WebClient.sInstance != null && WebClient.sInstance.isConnected()) {
				// A second tap while sending reuses the dialog that is already open.
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(this);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgressDialog.setMessage(getString(R.string.sending_photo));
					mProgressDialog.setMax(100);
					mProgressDialog.show();
				}
				Log.uploadLogs();
			} else {
				Toast.makeText(this, R.string.cant_send_log, Toast.LENGTH_LONG).show();
			}
		}
	}

}
