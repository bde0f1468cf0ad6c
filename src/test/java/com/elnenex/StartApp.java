/*
 * Starts the app's launcher activity under Robolectric, as a launcher would, then prints the texts
 * it shows and saves a screenshot. main picks a backend: if elnenex.server is empty, it starts the
 * stub backend on a free port and points the property at it. It then runs this class's test
 * through JUnit. The process exit status is 0 only if that run succeeded, and any stub started
 * here is stopped before exiting.
 */
package com.elnenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnenex.stub.BackendServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way a launcher does: the manifest's launcher activity, run under Robolectric.
 * Prints the texts the first screen shows and saves a screenshot to target/start-screen.png.
 * Uses the backend named by -Delnenex.server, else starts the stub backend on a free port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	public static void main(String[] args) throws Exception {
		BackendServer server = null;
		if (System.getProperty("elnenex.server", "").isEmpty()) {
			// Port 0 lets the system pick a free port; the chosen one is read back from port().
			server = BackendServer.start(0, new File("stubs/data"));
			System.setProperty("elnenex.server", "http://localhost:" + server.port());
		}
		System.out.println("backend: " + System.getProperty("elnenex.server"));
		boolean ok = JUnitCore.runClasses(StartApp.class).wasSuccessful();
		if (server != null) {
			server.stop();
		}
		System.exit(ok ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The activity class is looked up from the launch intent the package manager reports, so
		// this follows whatever the manifest marks as the launcher.
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, launch).setup().get();
		// For three seconds the main looper is idled every 50 ms, so that results posted back from
		// background work reach the screen before it is captured.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("screen: " + type.getName());
		print(root);
		// The bitmap takes the decor view's laid-out size, and the decor view draws its whole tree
		// into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// A view that is not VISIBLE, along with its whole subtree, is skipped, so only shown
		// texts are printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
