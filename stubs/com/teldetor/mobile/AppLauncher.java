// The start command's host part: starts the back-office stand-in on 127.0.0.1, points the preference_endpoint
// setting at it, launches the manifest's launcher activity under Robolectric, lets the main looper run, prints the
// texts shown and writes a picture of the screen to target/screen.png.
package com.teldetor.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

public class AppLauncher {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Run.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {

		@Test
		public void start() throws Exception {
			ShadowLog.stream = System.out;
			BackOfficeServer server = new BackOfficeServer(new File("stubs/accounts.json"), new File("target/uploads"));
			server.start();
			try {
				Context context = RuntimeEnvironment.getApplication();
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putString("preference_endpoint", server.getInternalEndpoint()).commit();

				Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				@SuppressWarnings("unchecked")
				Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
				ShadowLooper.idleMainLooper();

				View root = activity.getWindow().getDecorView();
				System.out.println("Screen " + launcher.getSimpleName() + ":");
				printTexts(root);

				Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				File picture = new File("target/screen.png");
				try (FileOutputStream out = new FileOutputStream(picture)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("Picture of the screen: " + picture.getAbsolutePath());
			} finally {
				server.stop();
			}
		}

		private static void printTexts(View view) {
			if (!view.isShown()) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					printTexts(group.getChildAt(i));
				}
			}
		}
	}
}
