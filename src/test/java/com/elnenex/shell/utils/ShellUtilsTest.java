/*
 * Checks ApkSignatureUtils and MiscHelper on the app's own package as Robolectric's shadows
 * present it. The checks cover the signature MD5 and label, the Manifest-Digest attribute read
 * from the APK at sourceDir, and the current process name found in the ActivityManager list by
 * matching the pid. Each case sets the shadow state first, because the helpers read it through the
 * context.
 */
package com.elnenex.shell.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ApkSignatureUtils and MiscHelper answer for the app's own package. */
@RunWith(RobolectricTestRunner.class)
public class ShellUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void signatureDigestAndLabel() throws Exception {
		// Gives the package one fixed three-byte signature, so its MD5 is a known constant.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.elnenex").signatures =
				new Signature[] {new Signature(new byte[] {1, 2, 3})};
		assertEquals("5289DF737DF57326FCDD22597AFB1FAC", ApkSignatureUtils.getSignatureMd5(app));
		assertEquals("X8 Speeder", ApkSignatureUtils.getAppLabel(app));

		File apk = tmp.newFile("base.apk");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The value is padded with spaces to show that getManifestDigest trims it.
		manifest.getMainAttributes().putValue("Manifest-Digest", " q0Xy+= ");
		// An empty jar that holds only the manifest is enough for the digest lookup.
		new JarOutputStream(new FileOutputStream(apk), manifest).close();
		app.getApplicationInfo().sourceDir = apk.getPath();
		assertEquals("q0Xy+=", ApkSignatureUtils.getManifestDigest(app));
		// A missing APK gives an empty string, not an exception.
		app.getApplicationInfo().sourceDir = tmp.getRoot() + "/none.apk";
		assertEquals("", ApkSignatureUtils.getManifestDigest(app));
	}

	/**
	 * Replaces the shadow's process list with this single entry, so each call sets exactly which
	 * process is running under which pid.
	 */
	private void processes(String name, int pid) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid, null);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
	}

	@Test
	public void processName() {
		// The main process name is found, but isOurProcess is false for it. Only the :x8process
		// name counts, and only while its pid is this one.
		processes("com.elnenex", Process.myPid());
		assertEquals("com.elnenex", ApkSignatureUtils.getCurrentProcessName(app));
		assertFalse(MiscHelper.isOurProcess(app));
		processes("com.elnenex:x8process", Process.myPid());
		assertTrue(MiscHelper.isOurProcess(app));
		// With no entry matching this pid, the current process name is null.
		processes("com.elnenex:x8process", Process.myPid() + 1);
		assertFalse(MiscHelper.isOurProcess(app));
		assertEquals(null, ApkSignatureUtils.getCurrentProcessName(app));
	}
}
