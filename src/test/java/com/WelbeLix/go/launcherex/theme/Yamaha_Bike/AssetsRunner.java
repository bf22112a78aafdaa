/*
 * Lets each test class choose an asset set. The Assets annotation names the set, the constructor
 * maps it to target/NAME.apk, and getBuildSystemApiProperties points Robolectric's resource APK at
 * that file. finishBackgroundWork lets tests wait for AsyncTasks and then deliver their results.
 */
package com.WelbeLix.go.launcherex.theme.Yamaha_Bike;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/* Runs a test class against target/NAME.apk, the app packed with the assets of src/test/assets/NAME. */
public class AssetsRunner extends RobolectricTestRunner {

	@Retention(RetentionPolicy.RUNTIME)
	public @interface Assets {
		String value();
	}

	private final String mApk;

	public AssetsRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		// The annotation is required: without it getAnnotation returns null and construction
		// fails.
		mApk = "target/" + testClass.getAnnotation(Assets.class).value() + ".apk";
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		Properties properties = new Properties();
		// Defaults are copied first so that only the resource APK entry changes.
		properties.putAll(super.getBuildSystemApiProperties());
		properties.setProperty("android_resource_apk", mApk);
		return properties;
	}

	/* Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
	public static void finishBackgroundWork() throws Exception {
		FutureTask<Void> done = new FutureTask<>(() -> null);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this empty task finishes only
		// after every AsyncTask queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		// A hung task fails the test with a TimeoutException after 30 seconds instead of blocking
		// forever.
		done.get(30, TimeUnit.SECONDS);
		// Runs the onPostExecute callbacks the finished tasks posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
