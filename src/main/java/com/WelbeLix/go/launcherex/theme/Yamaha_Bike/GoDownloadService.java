/*
 * Starts one background download per start command. The intent's file name and URL go to a
 * DownloadTask, which streams the response into the files directory off the main thread. Back on
 * the main thread, the task either shows a failure toast or opens the install view. Either way it
 * stops the service with its own start id, so an earlier task finishing cannot stop the service
 * while a later start is still running.
 */
package com.WelbeLix.go.launcherex.theme.Yamaha_Bike;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Downloads downloadUrl into <downloadFileName>.apk in the app's own files, which no other app can
 * replace, then opens the package installer on that file.
 */
public class GoDownloadService extends Service {

	/**
	 * Returning null means clients cannot bind, so work arrives only through onStartCommand.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing downloadFileName gives a file named null.apk. A missing URL makes new URL
		// throw inside the task, where it is reported as a failed download.
		new DownloadTask(startId).execute(intent.getStringExtra("downloadFileName"), intent.getStringExtra("downloadUrl"));
		// START_NOT_STICKY: if the process is killed mid-download, the system does not restart the
		// service to retry.
		return START_NOT_STICKY;
	}

	private class DownloadTask extends AsyncTask<String, Void, File> {

		/**
		 * Passed to stopSelf so that only the latest start command can stop the service.
		 */
		private final int mStartId;

		/**
		 * Stays null until doInBackground runs; both toasts read it.
		 */
		private String mFileName = null;

		DownloadTask(int startId) {
			mStartId = startId;
		}

		@Override
		protected File doInBackground(String... params) {
			mFileName = params[0];
			File file = new File(getFilesDir(), mFileName + ".apk");
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(params[1]).openConnection();
				// Any status other than 200, such as the 404 in the failed-download test, throws
				// here and reaches the cleanup in the catch.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new Exception("HTTP " + conn.getResponseCode());
				}
				byte[] buffer = new byte[50 * 1024];
				int count = 0;
				// Both streams are closed before the file is returned, so the installer never sees
				// a half-written file.
				try (InputStream is = conn.getInputStream(); OutputStream fos = new FileOutputStream(file)) {
					while ((count = is.read(buffer)) > 0) {
						fos.write(buffer, 0, count);
					}
				}
				// The file is made readable by everyone, not just its owner, so the installer
				// running as another app can open it.
				file.setReadable(true, false);
				return file;
			} catch (Exception e) {
				e.printStackTrace();
				// Removes a partial or empty file so a failure leaves nothing behind; null tells
				// onPostExecute the download failed.
				file.delete();
				return null;
			}
		}

		@Override
		protected void onPostExecute(File file) {
			if (file == null) {
				Toast.makeText(getApplicationContext(), mFileName + " download failed, please check the network and SDCard!", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				// A Service context can only start an activity in a new task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "Install " + mFileName + " failed!", Toast.LENGTH_SHORT).show();
				}
			}
			stopSelf(mStartId);
		}
	}
}
