/*
 * Runs one shared check against two asset sets whose merge must fail: a missing piece and a
 * missing index. Enclosed runs each nested class as its own test class, so each one carries its
 * own Assets annotation and packed APK.
 */
package com.WelbeLix.go.launcherex.theme.Yamaha_Bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/* APK mode whose merge fails: no merge.apk is left, the toast shows and OK goes to the store */
@RunWith(Enclosed.class)
public class BrokenApkModeTest {

	/**
	 * Not a test itself; each nested class calls it. It expects no merge.apk, the merge-failure
	 * toast, and, after OK, a start aimed at the store package.
	 */
	static void failedMergeLeavesNoFile() throws Exception {
		Robolectric.buildActivity(classic.class).setup();
		AssetsRunner.finishBackgroundWork();

		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "merge.apk").exists());
		assertEquals("Merge file exception, please make sure SDCard is OK!", ShadowToast.getTextOfLatestToast());
		ClassicTest.pressOk();
		// A failed merge falls back to the store instead of the installer.
		assertEquals("com.android.vending", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getPackage());
	}

	/* src/test/assets/broken: split_index names piece0.go to piece2.go, piece1.go is missing */
	@RunWith(AssetsRunner.class)
	@AssetsRunner.Assets("broken")
	public static class MissingPiece {
		@Test
		public void failedMergeLeavesNoFile() throws Exception {
			BrokenApkModeTest.failedMergeLeavesNoFile();
		}
	}

	/* src/test/assets/noindex: no split_index */
	@RunWith(AssetsRunner.class)
	@AssetsRunner.Assets("noindex")
	public static class MissingIndex {
		@Test
		public void failedMergeLeavesNoFile() throws Exception {
			BrokenApkModeTest.failedMergeLeavesNoFile();
		}
	}
}
