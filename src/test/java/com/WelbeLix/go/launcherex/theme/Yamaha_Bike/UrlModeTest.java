/*
 * Tests URL mode. Pressing OK starts GoDownloadService with the URL from split_info.data. The
 * service itself runs against a local JDK HttpServer that serves a fixed body at /launcher.apk.
 * The server gets a fresh free port before each test and stops after it, so download builds its
 * URL from the actual port. Any other path gets the server's 404, which drives the failure case.
 */
package com.WelbeLix.go.launcherex.theme.Yamaha_Bike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/* src/test/assets/url/split_info.data: URL mode, http://localhost/theme/launcher.apk */
@RunWith(AssetsRunner.class)
@AssetsRunner.Assets("url")
public class UrlModeTest {

	private final byte[] mApk = "the launcher's apk".getBytes();

	private HttpServer mServer;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back later through getAddress(); backlog 0
		// means the system default.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/launcher.apk", exchange -> {
			// The exact length is sent before the body, and close ends the exchange.
			exchange.sendResponseHeaders(200, mApk.length);
			exchange.getResponseBody().write(mApk);
			exchange.close();
		});
		mServer.start();
	}

	@After
	public void stopServer() {
		// Delay 0 stops the server at once, without waiting for open exchanges.
		mServer.stop(0);
	}

	/**
	 * Runs the service on the given path with the extras classic sends and waits for its task. It
	 * then checks the service stopped itself, which happens on both success and failure.
	 */
	private GoDownloadService download(String path) throws Exception {
		Intent intent = new Intent().putExtra("downloadFileName", "GO Launcher EX")
				.putExtra("downloadUrl", "http://127.0.0.1:" + mServer.getAddress().getPort() + path);
		// Start id 1 is the id DownloadTask later passes to stopSelf.
		GoDownloadService service = Robolectric.buildService(GoDownloadService.class, intent).create().startCommand(0, 1).get();
		AssetsRunner.finishBackgroundWork();
		assertTrue(shadowOf(service).isStoppedBySelf());
		return service;
	}

	/**
	 * Where the service writes: the files directory, plus the file name, plus .apk.
	 */
	private File downloaded() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "GO Launcher EX.apk");
	}

	@Test
	public void okStartsTheDownloadService() {
		classic activity = Robolectric.buildActivity(classic.class).setup().get();
		assertEquals("GO Launcher EX is not installed in your phone, please press OK to download it!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ClassicTest.pressOk();

		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(new ComponentName(activity, GoDownloadService.class), service.getComponent());
		// The service gets the configured URL unchanged, not this server's. The download is tested
		// separately through download().
		assertEquals("http://localhost/theme/launcher.apk", service.getStringExtra("downloadUrl"));
		assertEquals("GO Launcher EX", service.getStringExtra("downloadFileName"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadOpensTheInstaller() throws Exception {
		GoDownloadService service = download("/launcher.apk");

		assertArrayEquals(mApk, Files.readAllBytes(downloaded().toPath()));
		Intent installer = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(downloaded()), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	@Test
	public void failedDownloadLeavesNoFile() throws Exception {
		GoDownloadService service = download("/missing.apk");

		assertFalse(downloaded().exists());
		// The failure toast names the file that failed.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("GO Launcher EX"));
		// No installer is started after a failed download.
		assertEquals(null, shadowOf(service).getNextStartedActivity());
	}
}
