package com.ixvelix.valuer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The results screen, started as Value it starts it. */
@RunWith(RobolectricTestRunner.class)
public class ResultsActivityTest {

	private static final String URL = "http://localhost:8717/valuer?make=Regal&model=&year=&region=NA&condition=5"
			+ "&equipment=5&navsys=5&warranty=NO&diesel=NO&trailer=NO";

	@Test
	public void reportLoadsTheUrlAndShowsOnceThePageHasFinished() {
		Activity results = start(URL).windowFocusChanged(true).get();
		WebView report = results.findViewById(R.id.wbvResults);

		assertEquals(URL, shadowOf(report).getLastLoadedUrl());
		assertNotEquals(View.VISIBLE, report.getVisibility());
		assertTrue(((AnimationDrawable) ((ImageView) results.findViewById(R.id.imgAnimation)).getBackground()).isRunning());
		shadowOf(report).getWebViewClient().onPageFinished(report, URL);
		assertEquals(View.VISIBLE, report.getVisibility());
	}

	@Test
	public void withoutAUrlTheScreenCloses() {
		assertTrue(start(null).get().isFinishing());
	}

	@Test
	public void infoCloseAndLogo() {
		Activity results = start(URL).get();
		results.findViewById(R.id.btnInfo).performClick();
		assertEquals(results.getString(R.string.bfx_valuation_info),
				App.message(ShadowDialog.getLatestDialog()));

		results.findViewById(R.id.imgIxvelixLogo).performClick();
		Intent browser = shadowOf(results).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(results.getString(R.string.bfx_domain), browser.getDataString());

		results.findViewById(R.id.btnClose).performClick();
		assertTrue(results.isFinishing());
	}

	private static ActivityController<ResultsActivity> start(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class);
		if (url != null)
			intent.putExtra("com.ixvelix.valuer.valuer_url", url);
		return Robolectric.buildActivity(ResultsActivity.class, intent).setup();
	}
}
