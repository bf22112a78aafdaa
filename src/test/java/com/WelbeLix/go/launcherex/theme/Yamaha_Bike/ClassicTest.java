/*
 * Tests classic with Robolectric's default resources and no asset set. It covers an installed
 * launcher, OK opening the store, Chinese strings, a browser fallback when no store resolves, and
 * a key closing the dialog. pressOk is shared with the other test classes, which call it after
 * their background work.
 */
package com.WelbeLix.go.launcherex.theme.Yamaha_Bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ClassicTest {

	/**
	 * setup() drives create, start and resume, so the launcher check and the dialog both happen
	 * inside this call.
	 */
	private classic start() {
		return Robolectric.buildActivity(classic.class).setup().get();
	}

	/**
	 * Clicks the positive button of the newest dialog, then idles the main looper so whatever the
	 * click posted runs before the caller asserts. Returns the dialog for further checks.
	 */
	static AlertDialog pressOk() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/**
	 * Registers a fake pkg.Main activity with the given filter so intent resolution finds it.
	 * addActivityIfNotPresent keeps a repeated call from adding a second entry.
	 */
	private void addActivity(String pkg, IntentFilter filter) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName component = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(component);
		pm.addIntentFilterForActivity(component, filter);
	}

	@Test
	public void installedLauncherIsStarted() {
		// This is the filter a home launcher declares. Registering it under com.gau.go.launcherex
		// makes the launcher look installed.
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		home.addCategory(Intent.CATEGORY_LAUNCHER);
		addActivity("com.gau.go.launcherex", home);

		classic activity = start();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.gau.go.launcherex", "com.gau.go.launcherex.Main"), started.getComponent());
		assertTrue(activity.isFinishing());
		// No dialog is shown when the launcher is found.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void okOpensTheStore() {
		classic activity = start();
		AlertDialog dialog = pressOk();

		assertEquals("Checking GO Launcher EX", shadowOf(dialog).getTitle());
		assertEquals("GO Launcher EX is not installed in your phone, please press OK to download it!", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store is searched by package name, and the intent is pinned to the store app below.
		assertEquals("market://search?q=pname:com.gau.go.launcherex", store.getDataString());
		assertEquals("com.android.vending", store.getPackage());
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseDialog() {
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		assertEquals("检查GO桌面EX是否安装", shadowOf(dialog).getTitle());
		assertEquals("GO桌面EX没有安装在你手机上，按确定后开始下载!", shadowOf(dialog).getMessage());
		assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void okOpensTheBrowserWithoutStore() {
		IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
		browser.addCategory(Intent.CATEGORY_DEFAULT);
		browser.addDataScheme("http");
		addActivity("browser", browser);
		// startActivity now fails for intents no registered activity handles. The store intent
		// cannot start, which forces classic onto the browser path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		classic activity = start();
		pressOk();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http", started.getScheme());
		assertTrue(started.getDataString().endsWith("/com.gau.go.launcherex.apk"));
		// No package is set, so any http handler may open the link.
		assertEquals(null, started.getPackage());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anyKeyFinishes() {
		classic activity = start();

		// Back is one example key: the dialog closes and nothing is started.
		ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertTrue(activity.isFinishing());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}
