package com.ixvelix.valuer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's jobs, from the launched app. */
@RunWith(RobolectricTestRunner.class)
public class ValuerActivityTest {

	private Activity activity;

	@Before
	public void launch() throws Exception {
		activity = App.launch().windowFocusChanged(true).get();
	}

	@Test
	public void launchShowsTheMainScreenAndAnimatesTheFish() {
		assertTrue(activity instanceof ValuerActivity);
		int[] controls = { R.id.btnMake, R.id.btnModel, R.id.btnYear, R.id.btnRegion, R.id.sldCondition,
				R.id.sldEquipment, R.id.sldNavSys, R.id.lblConditionValue, R.id.lblEquipmentValue, R.id.lblNavSysValue,
				R.id.btnWarranty, R.id.btnDiesel, R.id.btnTrailer, R.id.btnValue, R.id.lblConnection,
				R.id.imgIxvelixLogo, R.id.btnInfo };
		for (int id : controls)
			assertTrue(activity.findViewById(id).isShown());
		AnimationDrawable fish = (AnimationDrawable) ((ImageView) activity.findViewById(R.id.imgAnimation)).getBackground();
		assertTrue(fish.isRunning());
	}

	@Test
	public void builtInMakesFillAFreshDatabaseAndTheMakeList() {
		List<ArrayList<Object>> rows = new Database(activity).loadObjectList("bfx_makes", new String[] { "_id", "make" }, "_id");
		assertEquals(10, rows.size());
		assertEquals(Arrays.asList("1", "Bayliner"), rows.get(0));
		assertEquals(Arrays.asList("10", "Yamaha"), rows.get(9));

		List<String> listed = items(openMakeList());
		assertEquals(Arrays.asList(activity.getString(R.string.bfx_make_decode), activity.getString(R.string.bfx_make_nil),
				"Bayliner", "Beneteau", "Boston Whaler"), listed.subList(0, 5));
		assertEquals(12, listed.size());
	}

	@Test
	public void makeListJumpsToALetterAndPicksAMake() {
		Dialog dialog = openMakeList();
		ListView letters = dialog.findViewById(R.id.lvwAlphabet);
		ListView makes = dialog.findViewById(R.id.lvwMakeList);
		click(letters, "C");
		TextView top = (TextView) makes.getChildAt(5 - makes.getFirstVisiblePosition());
		assertEquals("Chaparral", top.getText().toString());
		assertEquals(10, top.getTop());

		click(makes, "Regal");
		Button make = activity.findViewById(R.id.btnMake);
		assertEquals("Regal", make.getText().toString());
		assertEquals(activity.getColor(R.color.button_text_selected), make.getCurrentTextColor());
		assertFalse(dialog.isShowing());

		openMakeList().findViewById(R.id.btnCancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("Regal", make.getText().toString());
	}

	@Test
	public void typedMakeIsTitleCasedAndEmptyOrCancelRestoresThePlaceholder() {
		Button make = activity.findViewById(R.id.btnMake);
		typeMake("old  salt", AlertDialog.BUTTON_POSITIVE);
		assertEquals("Old  Salt", make.getText().toString());
		assertEquals(activity.getColor(R.color.button_text_selected), make.getCurrentTextColor());
		typeMake("sea ray", AlertDialog.BUTTON_NEGATIVE);
		assertEquals(activity.getString(R.string.bfx_make), make.getText().toString());
		assertEquals(activity.getColor(R.color.button_text_not_selected), make.getCurrentTextColor());
		typeMake("sEA rAY", AlertDialog.BUTTON_POSITIVE);
		assertEquals("Sea Ray", make.getText().toString());
		typeMake("", AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.bfx_make), make.getText().toString());
		typeMake("Sea Ray", AlertDialog.BUTTON_POSITIVE);
		typeMake("   ", AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.bfx_make), make.getText().toString());
	}

	@Test
	public void modelIsTypedAndEmptyOrCancelRestoresThePlaceholder() {
		Button model = activity.findViewById(R.id.btnModel);
		answer(R.id.btnModel, "Sundancer 320", AlertDialog.BUTTON_POSITIVE);
		assertEquals("Sundancer 320", model.getText().toString());
		answer(R.id.btnModel, "Sundancer", AlertDialog.BUTTON_NEGATIVE);
		assertEquals(activity.getString(R.string.bfx_model), model.getText().toString());
		answer(R.id.btnModel, "Sundancer 320", AlertDialog.BUTTON_POSITIVE);
		answer(R.id.btnModel, "", AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.bfx_model), model.getText().toString());
	}

	@Test
	public void yearListRunsFromThisYearTo1930() {
		activity.findViewById(R.id.btnYear).performClick();
		ListView years = ShadowDialog.getLatestDialog().findViewById(R.id.lvwMakeList);
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		assertEquals(String.valueOf(thisYear), years.getItemAtPosition(0));
		assertEquals("1930", years.getItemAtPosition(years.getCount() - 1));
		assertEquals(thisYear - 1929, years.getCount());
		click(years, "1987");
		assertEquals("1987", ((Button) activity.findViewById(R.id.btnYear)).getText().toString());
	}

	@Test
	public void slidersShowTheirStepAndSnapToTheNearestOnRelease() throws Exception {
		SeekBar condition = activity.findViewById(R.id.sldCondition);
		TextView label = activity.findViewById(R.id.lblConditionValue);
		Field listener = SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
		listener.setAccessible(true);
		SeekBar.OnSeekBarChangeListener release = (SeekBar.OnSeekBarChangeListener) listener.get(condition);

		condition.setProgress(47);
		assertEquals("4", label.getText().toString());
		condition.setProgress(44);
		release.onStopTrackingTouch(condition);
		assertEquals(40, condition.getProgress());
		condition.setProgress(45);
		release.onStopTrackingTouch(condition);
		assertEquals(50, condition.getProgress());
		assertEquals("5", label.getText().toString());

		((SeekBar) activity.findViewById(R.id.sldNavSys)).setProgress(90);
		assertEquals("9", ((TextView) activity.findViewById(R.id.lblNavSysValue)).getText().toString());
		assertEquals("5", ((TextView) activity.findViewById(R.id.lblEquipmentValue)).getText().toString());
	}

	@Test
	public void togglesSwitchBetweenYesAndNo() {
		for (int id : new int[] { R.id.btnWarranty, R.id.btnDiesel, R.id.btnTrailer }) {
			Button toggle = activity.findViewById(id);
			toggle.performClick();
			assertEquals(activity.getString(R.string.bfx_yes), toggle.getText().toString());
			assertEquals(activity.getColor(R.color.button_text_selected), toggle.getCurrentTextColor());
			toggle.performClick();
			assertEquals(activity.getString(R.string.bfx_no), toggle.getText().toString());
			assertEquals(activity.getColor(R.color.button_text_not_selected), toggle.getCurrentTextColor());
		}
	}

	@Test
	public void valueItBuildsTheUrlFromAllTenValuesInOrder() {
		// without a make: the enter-make dialog
		activity.findViewById(R.id.btnValue).performClick();
		assertEquals(activity.getString(R.string.bfx_enter_make), App.message(ShadowDialog.getLatestDialog()));
		assertNull(shadowOf(activity).getNextStartedActivity());

		click(openMakeList().findViewById(R.id.lvwMakeList), "Jeanneau");
		((SeekBar) activity.findViewById(R.id.sldCondition)).setProgress(70);
		((SeekBar) activity.findViewById(R.id.sldEquipment)).setProgress(30);
		activity.findViewById(R.id.btnTrailer).performClick();
		assertEquals("make=Jeanneau&model=&year=&region=NA&condition=7&equipment=3&navsys=5&warranty=NO&diesel=NO&trailer=YES",
				valuedQuery());

		answer(R.id.btnModel, "Sun Odyssey", AlertDialog.BUTTON_POSITIVE);
		activity.findViewById(R.id.btnYear).performClick();
		click(ShadowDialog.getLatestDialog().findViewById(R.id.lvwMakeList), "2001");
		activity.findViewById(R.id.btnWarranty).performClick();
		activity.findViewById(R.id.btnDiesel).performClick();
		assertTrue(valuedQuery().startsWith("make=Jeanneau&model=Sun%20Odyssey&year=2001&region=NA&condition=7&equipment=3&navsys=5&warranty=YES&diesel=YES&"));

		// each region maps to its code
		String[] codes = { "NA", "GB", "EU", "RW", "XX" };
		CharSequence[] regions = activity.getResources().getTextArray(R.array.bfx_regions);
		assertEquals(codes.length, regions.length);
		for (int i = 0; i < codes.length; i++) {
			activity.findViewById(R.id.btnRegion).performClick();
			click(ShadowDialog.getLatestDialog().findViewById(R.id.lvwMakeList), regions[i].toString());
			assertTrue(valuedQuery().contains("&region=" + codes[i] + "&"));
		}
	}

	@Test
	public void infoShowsTheHelpAndTheLogoOpensTheSite() {
		activity.findViewById(R.id.btnInfo).performClick();
		assertEquals(activity.getString(R.string.bfx_valuer_info), App.message(ShadowDialog.getLatestDialog()));

		activity.findViewById(R.id.imgIxvelixLogo).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(activity.getString(R.string.bfx_domain), browser.getDataString());
	}

	@Test
	public void connectionChangesSetTheLabelTheValueButtonAndTheAlert() {
		TextView label = activity.findViewById(R.id.lblConnection);
		Button value = activity.findViewById(R.id.btnValue);

		connectivityChanges(ConnectivityManager.TYPE_WIFI);
		assertEquals(activity.getString(R.string.connected), label.getText().toString());
		assertEquals(activity.getColor(R.color.connection_ok), label.getCurrentTextColor());
		assertTrue(value.isEnabled());
		assertNull(ShadowDialog.getLatestDialog());

		connectivityChanges(ConnectivityManager.TYPE_MOBILE);
		assertEquals(activity.getString(R.string.no_wifi), label.getText().toString());
		assertEquals(activity.getColor(R.color.connection_ok), label.getCurrentTextColor());
		assertTrue(value.isEnabled());
		assertEquals(activity.getString(R.string.no_wifi), App.message(ShadowDialog.getLatestDialog()));

		connectivityChanges(-1);
		assertEquals(activity.getString(R.string.no_connection), label.getText().toString());
		assertEquals(activity.getColor(R.color.connection_warning), label.getCurrentTextColor());
		assertFalse(value.isEnabled());
		assertEquals(activity.getString(R.string.no_connection), App.message(ShadowDialog.getLatestDialog()));
	}

	/**
	 * A network of the type (-1: none) becomes the active one, and the connectivity broadcast goes to
	 * the receivers registered for it, with the context that registered them as Android hands it
	 * (Robolectric would hand them its own).
	 */
	private void connectivityChanges(int type) {
		App.activeNetwork(type);
		int receivers = 0;
		for (ShadowApplication.Wrapper registered : shadowOf(activity.getApplication()).getRegisteredReceivers())
			if (registered.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
				registered.broadcastReceiver.onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
				receivers++;
			}
		assertEquals(1, receivers);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Value it, and the query of the valuation URL that it hands to the results screen. */
	private String valuedQuery() {
		activity.findViewById(R.id.btnValue).performClick();
		Intent results = shadowOf(activity).getNextStartedActivity();
		assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
		String url = results.getStringExtra("com.ixvelix.valuer.valuer_url");
		return url.substring(url.indexOf('?') + 1);
	}

	/** The make list's enter-by-hand row, then the text and a button of its dialog. */
	private void typeMake(String text, int button) {
		click(openMakeList().findViewById(R.id.lvwMakeList), activity.getString(R.string.bfx_make_nil));
		type(text, button);
	}

	/** Opens the text dialog of the button, then the text and a button of it. */
	private void answer(int id, String text, int button) {
		activity.findViewById(id).performClick();
		type(text, button);
	}

	private static void type(String text, int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Dialog openMakeList() {
		activity.findViewById(R.id.btnMake).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static List<String> items(Dialog dialog) {
		ListView list = dialog.findViewById(R.id.lvwMakeList);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			items.add(list.getItemAtPosition(i).toString());
		return items;
	}

	/** Clicks the row that shows the text, as a finger would. */
	private static void click(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).toString().equals(text))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
