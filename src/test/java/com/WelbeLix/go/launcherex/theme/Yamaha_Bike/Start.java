/*
 * Runs classic once with the real assets and prints what happened instead of asserting.
 * Robolectric only records startService calls, so after the background work and an OK press, each
 * recorded service intent is run by hand as a GoDownloadService. Then the started activities, the
 * last toast and the files directory are printed.
 */
package com.WelbeLix.go.launcherex.theme.Yamaha_Bike;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/*
 * The start (mvn -q test -Dtest=Start), left out of the test run: classic as packed with src/main/assets,
 * in Robolectric; OK is pressed, the services that the app starts run, and what the app did is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Robolectric.buildActivity(classic.class).setup();
		AssetsRunner.finishBackgroundWork();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when classic showed no dialog, as when the launcher is already installed; then
		// there is nothing to press.
		if (dialog != null) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage()
					+ " | [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
			ClassicTest.pressOk();
		}
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent service; (service = app.getNextStartedService()) != null; ) {
			System.out.println("service: " + service.getAction() + " " + service.toUri(0));
			// Uses flags 0 and start id 1. The wait that follows lets the download finish and post
			// its result before the next service is taken.
			Robolectric.buildService(GoDownloadService.class, service).create().startCommand(0, 1);
			AssetsRunner.finishBackgroundWork();
		}
		for (Intent activity; (activity = app.getNextStartedActivity()) != null; ) {
			System.out.println("activity: " + activity.getAction() + " " + activity.toUri(0));
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		File[] files = RuntimeEnvironment.getApplication().getFilesDir().listFiles();
		// listFiles returns null if the directory cannot be listed; the empty array keeps the loop
		// from failing.
		for (File file : files == null ? new File[0] : files) {
			System.out.println("file: " + file + " (" + file.length() + " bytes)");
		}
	}
}
