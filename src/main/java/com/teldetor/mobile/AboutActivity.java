/*
 * Shows an about screen with app version, build date and package, plus third-party license texts
 * in a monospace block. onCreate sizes that block's font from the screen width, then loadLicenses
 * reads each license from raw resources on a background thread and posts the combined text back to
 * the main thread. Clicks on the icon are counted across the activity's life, and the fifth click
 * opens DebugActivity.
 */
package com.teldetor.mobile;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Number of icon clicks so far; it is never reset, so every click after the fifth opens
	 * DebugActivity again.
	 */
	private int mClicksCount = 0;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		updateAppDetails();
		
		//The available width is 10dp less than the screen width
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// With density 2.0 this is 20 px, so a 1080 px wide screen gives maxWidth 1060.
		float margins = 10 * metrics.density;
		int maxWidth = metrics.widthPixels - (int)margins;
		
		TextView licenses = findViewById(R.id.licenses);
		Rect metric = new Rect();
		int fontSize = 5;
		String sample = "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX";
		Paint paint = licenses.getPaint();
		paint.setTypeface(Typeface.MONOSPACE);
		
		//Increase the font size until 80 monospace characters fill the available width
		int width = 0;
		// The loop ends on the first size whose 80-character width reaches maxWidth, so the chosen
		// size can be slightly wider than the limit rather than narrower.
		while (width < maxWidth) {
			fontSize++;
			paint.setTextSize(fontSize);
			paint.getTextBounds(sample, 0, 80, metric);
			width = metric.width();
			Log.d("Font " + fontSize + " width " + width);
		}
		// Paint sizes are in pixels, so the view size is set in pixels as well, not in sp.
		licenses.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

		findViewById(R.id.dialog_about_icon).setOnClickListener(this);
		// Registers this activity so the background license loader and its main-thread callback
		// can reach it through Utils.
		Utils.setCurrentActivity(this);
		loadLicenses("BOOST", "OPENSSL", "SPEEX", "X264", "XVID");
	}

	private void updateAppDetails() {
		TextView t = findViewById(R.id.dialog_about_app_version);
		t.setText(getString(R.string.about_version, Log.packageVersion));
		t = findViewById(R.id.dialog_about_app_build_date);
		t.setText(getString(R.string.about_build_date, Log.packageBuildDate));
		t = findViewById(R.id.dialog_about_app_package);
		t.setText(getString(R.string.about_package, Log.packageName));
	}

	private void appendLicense(SpannableStringBuilder builder, String library) {
		AppCompatActivity activity = Utils.getCurrentActivity();
		if (activity == null) {
			return;
		}
		// For example "BOOST" becomes the raw resource name "license_boost", looked up under
		// Log.packageName.
		String filename = "license_" + library.toLowerCase(Locale.US);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int id;
		InputStream fin = null;
		try {
			id = activity.getResources().getIdentifier(filename, "raw", Log.packageName);
			fin = activity.getResources().openRawResource(id);
			// Copies the stream in 2048-byte chunks until read returns -1 at end of stream.
			byte[] data = new byte[2048];
			while (true) {
				int nbread = fin.read(data);
				if (nbread == -1) {
					break;
				}
				output.write(data, 0, nbread);
			}
			// Decodes the bytes with the platform default charset.
			String content = output.toString();
			builder.append(Html.fromHtml("<br/><br/><h1>" + library + "</h1>"));
			builder.append(content);
		} catch (IOException ioe) {
			Log.e(ioe);
		} finally {
			closeStream(fin);
		}
	}

	private void closeStream (Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			Log.e(e);
		}
	}
	private void loadLicenses(final String... libraries) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler mainThreadHandler = new Handler(Looper.getMainLooper());

		// Reading runs off the main thread, while the TextView is only touched in the runnable
		// posted to the main looper.
		executor.execute(() -> {
				final SpannableStringBuilder builder = new SpannableStringBuilder();
				for (String library : libraries) {
					appendLicense(builder, library);
				}
				mainThreadHandler.post(() -> {
						TextView textview = Utils.getCurrentActivity().findViewById(R.id.licenses);
						textview.setText(builder);
						});
				});
		// shutdown lets the already-queued task finish and then ends the executor's thread.
		executor.shutdown();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.dialog_about_icon) {
			mClicksCount ++;
			if (mClicksCount > 4) {
				startActivity(new Intent(this, DebugActivity.class));
			} else {
				Resources resources = getResources();
				// After the first click this is 4, and it counts down to 1 at the fourth click.
				int count = 5 - mClicksCount;
				Toast.makeText(this, resources.getQuantityString(R.plurals.enable_debug, count, count), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
