package com.ixvelix.valuer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the app the way its launcher does, runs its background tasks and its stand-in server. */
final class App {

	/** the AsyncTasks that the app started, held until runTasks */
	private static final Deque<Runnable> tasks = new ArrayDeque<Runnable>();
	private static Process standIn;

	/** The activity that the manifest names as MAIN/LAUNCHER, created, resumed and shown. */
	static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup();
	}

	/** Makes a connected network of the type (a ConnectivityManager.TYPE_ value) the active one; -1: none. */
	static void activeNetwork(int type) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0
				? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
	}

	/** The message text of a dialog. */
	static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** From now on the app's AsyncTasks wait for runTasks. */
	static void holdTasks() {
		tasks.clear();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
	}

	/** How many held tasks wait. */
	static int heldTasks() {
		return tasks.size();
	}

	/** Runs the main looper, each held task on a background thread of its own, then the looper again. */
	static void runTasks() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		for (Runnable task; (task = tasks.poll()) != null; ) {
			Thread worker = new Thread(task);
			worker.start();
			worker.join();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the stand-in server of stubs/ unless one answers already. */
	static void startStandIn() throws Exception {
		for (int i = 0; i < 300 && !standInAnswers(); i++) {
			if (standIn == null || !standIn.isAlive()) {
				standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ValuerStandIn.java")
						.redirectOutput(new File("target/stand-in.log")).redirectErrorStream(true).start();
				Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
			}
			Thread.sleep(100);
		}
	}

	/** Stops the stand-in server that startStandIn started. */
	static void stopStandIn() throws InterruptedException {
		if (standIn != null) {
			standIn.destroy();
			standIn.waitFor();
		}
	}

	private static boolean standInAnswers() {
		int port = Integer.parseInt(RuntimeEnvironment.getApplication().getString(R.string.bfx_port));
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
