package com.ixvelix.valuer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that reach the maker's services, here the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

	@Before
	public void startStandIn() throws Exception {
		App.startStandIn();
		App.holdTasks();
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		App.stopStandIn();
	}

	@Test
	public void wifiLaunchRefreshesAMakesListOlderThan30Days() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		App.activeNetwork(ConnectivityManager.TYPE_WIFI);
		Activity activity = App.launch().get();
		// views may be touched on the main thread alone
		final Thread[] labelThread = new Thread[1];
		((TextView) activity.findViewById(R.id.lblConnection)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) { labelThread[0] = Thread.currentThread(); }
		});
		App.runTasks();

		assertEquals(context.getString(R.string.bfx_makes_updated), text(activity, R.id.lblConnection));
		assertEquals(Looper.getMainLooper().getThread(), labelThread[0]);
		Database db = new Database(context);
		long stamp = Long.parseLong(db.loadResult("bfx_last_updated", "last_updated", "table_name = 'bfx_makes'").toString());
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - stamp) < 60);
		activity.findViewById(R.id.btnMake).performClick();
		ListView makes = ShadowDialog.getLatestDialog().findViewById(R.id.lvwMakeList);
		String listed = "";
		for (int i = 0; i < makes.getCount(); i++)
			listed += makes.getItemAtPosition(i) + ";";
		assertTrue(listed, listed.contains(";Princess;") && listed.contains(";Yamaha Boats;") && !listed.contains(";Yamaha;"));

		// a list stamped 29 days ago is not fetched
		db.getWritableDatabase().execSQL("UPDATE bfx_last_updated SET last_updated = ?", new Object[] { stamp - 29 * 86400 });
		db.close();
		App.launch();
		assertEquals(0, App.heldTasks());
	}

	@Test
	public void hullIdDecodeFillsTheBoatOrSaysWhyNot() throws Exception {
		Activity activity = App.launch().get();
		Context context = activity;

		decode(activity, "BAYA1234C404");
		assertEquals("Bayliner", text(activity, R.id.btnMake));
		assertEquals("2004", text(activity, R.id.btnYear));
		assertEquals(context.getString(R.string.bfx_model), text(activity, R.id.btnModel));

		// any length but 12 or 15, or 15 without a country code and '-': the HIN error
		decode(activity, "BAY123");
		assertEquals(context.getString(R.string.bfx_hin_error_msg), App.message(ShadowDialog.getLatestDialog()));
		decode(activity, "BAYA1234C404XYZ");
		assertEquals(context.getString(R.string.bfx_hin_error_msg), App.message(ShadowDialog.getLatestDialog()));

		// an unknown 12-character id: retry offers the US- prefix
		decode(activity, "ZZZA1234C404");
		AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(App.message(failed).contains("US-ZZZA1234C404"));
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog hin = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("US-ZZZA1234C404", ((EditText) hin.findViewById(R.id.txtHINInput)).getText().toString());

		// an unknown 15-character id: the country-code message
		hin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.runTasks();
		assertTrue(App.message(ShadowDialog.getLatestDialog()).contains(context.getString(R.string.bfx_hin_cc_decode_failed)));

		// Cancel on the progress dialog drops the answer
		decode(activity, "SERB2345K999", false);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		App.runTasks();
		assertEquals("Bayliner", text(activity, R.id.btnMake));

		// no service: the unavailable toast
		App.stopStandIn();
		decode(activity, "SERB2345K999");
		assertEquals(context.getString(R.string.bfx_unavailable), ShadowToast.getTextOfLatestToast());
		assertEquals("Bayliner", text(activity, R.id.btnMake));
	}

	@Test
	public void valueItOpensTheStandInsReport() throws Exception {
		Activity activity = App.launch().get();
		((Button) activity.findViewById(R.id.btnMake)).setText("Sunseeker");
		activity.findViewById(R.id.btnValue).performClick();

		String url = shadowOf(activity).getNextStartedActivity().getStringExtra("com.ixvelix.valuer.valuer_url");
		String page;
		try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		for (String detail : new String[] { "Sunseeker", "NA", "5", "NO" })
			assertTrue(page, page.contains("<td>" + detail + "</td>"));
	}

	/** Make, the decode row, then the hull id and OK. */
	private static void decode(Activity activity, String hullId) throws Exception {
		decode(activity, hullId, true);
	}

	private static void decode(Activity activity, String hullId, boolean runTasks) throws Exception {
		activity.findViewById(R.id.btnMake).performClick();
		ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.lvwMakeList);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog hin = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) hin.findViewById(R.id.txtHINInput)).setText(hullId);
		hin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		if (runTasks)
			App.runTasks();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
