/*
 * Checks APK mode end to end. The merge assets make classic join three pieces into merge.apk and
 * show the install prompt. Pressing OK then opens the package installer on that file and finishes
 * the activity.
 */
package com.WelbeLix.go.launcherex.theme.Yamaha_Bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/* src/test/assets/merge: APK mode, split_index names piece0.go to piece2.go */
@RunWith(AssetsRunner.class)
@AssetsRunner.Assets("merge")
public class ApkModeTest {

	@Test
	public void piecesAreMergedAndInstalled() throws Exception {
		classic activity = Robolectric.buildActivity(classic.class).setup().get();
		// The merge runs on an AsyncTask, so the file and the dialog exist only after this wait.
		AssetsRunner.finishBackgroundWork();

		File merged = new File(RuntimeEnvironment.getApplication().getFilesDir(), "merge.apk");
		assertEquals("first second third\n", new String(Files.readAllBytes(merged.toPath())));
		assertEquals("GO Launcher EX is not installed in your phone, please press OK to install it!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// pressOk idles the main looper, so the installer intent is recorded before it is read
		// below.
		ClassicTest.pressOk();

		Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(merged), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(activity.isFinishing());
	}
}
