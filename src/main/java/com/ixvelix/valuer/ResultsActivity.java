/*
 * Shows a valuation web page in a WebView. The page's URL comes from the launching intent. The
 * page is fitted to the screen width, with zoom allowed, and the view is made visible once loading
 * finishes. A frame animation runs whenever the window gains focus. Click handlers close the
 * screen, open the site from the bfx_domain string in a browser, or show the info dialog. That
 * dialog is built, styled and dismissed in onCreateDialog, and the returned instance is then shown
 * by showDialog.
 */
package com.ixvelix.valuer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ResultsActivity extends Activity {

	/**
	 * Id passed to showDialog by infoClick and matched in onCreateDialog.
	 */
	static final int DLG_INFO = 0;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        setContentView(R.layout.activity_results);

		WebView wbvResults = (WebView) findViewById(R.id.wbvResults);
		
		String valuerURL = getIntent().getStringExtra("com.ixvelix.valuer.valuer_url");
		// The intent must carry a non-empty "com.ixvelix.valuer.valuer_url". Otherwise the
		// activity closes at once.
		if (valuerURL != null && valuerURL.length() > 0) {
			// Overview mode with a wide viewport scales the page so its full width fits the screen
			// at load.
			wbvResults.getSettings().setLoadWithOverviewMode(true);
		    wbvResults.getSettings().setUseWideViewPort(true);
			wbvResults.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			
		    wbvResults.getSettings().setSupportZoom(true);
			wbvResults.getSettings().setBuiltInZoomControls(true);
			
			wbvResults.loadUrl(valuerURL);
		    // The client is attached after loadUrl, and its onPageFinished only switches the view
		    // to VISIBLE.
		    wbvResults.setWebViewClient(new WebViewClient() {
		        public void onPageFinished(WebView view, String url) {
		            view.setVisibility(View.VISIBLE);
		        }
		    });
		} else {
			// went to the results screen with no url; bail
			finish();
		}
	}
	
	/**
	 * Runs on every focus gain; setting the background again gives a new drawable, so the
	 * animation starts over.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// set up fish animation
		if (hasFocus) {
			ImageView imgAnimation = (ImageView) findViewById(R.id.imgAnimation);
			imgAnimation.setBackgroundResource(R.drawable.slow_fishy);
			AnimationDrawable frameAnimation = (AnimationDrawable) imgAnimation.getBackground();
            frameAnimation.start();
		}
	}

	public void closeClick(View v) {
		this.finish();
	}

	public void bfxLogoClick(View v) {
		// ACTION_VIEW with the site address hands it to whichever app handles that URI, normally a
		// browser.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.bfx_domain)));
		startActivity(browserIntent);
	}
	
	public void infoClick(View v) {
		showDialog(DLG_INFO);
	}

	/**
	 * The activity calls this once per dialog id and reuses the returned dialog on later
	 * showDialog calls.
	 */
	protected Dialog onCreateDialog(int id) {
    	Dialog returnDialog = null;
    	
        switch(id) {
        case DLG_INFO:
        	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        	// --- build header w/ centered TextView ---
        	TextView titleView = new TextView(this);
        	titleView.setGravity(Gravity.CENTER);
        	titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        	titleView.setText(this.getResources().getString(R.string.bfx_valuation_report));
        	
        	// --- set title ---
        	alertDialog.setCustomTitle(titleView);

            // --- set alert message + OK button ---
            alertDialog.setMessage(R.string.bfx_valuation_info);
            alertDialog.setPositiveButton(R.string.bfx_ok, null);
            returnDialog = alertDialog.create();
            break;
        default:
            break;
        }
        
        // style the buttons
        returnDialog.show();
        // The dialog is shown first because the positive button and the message view exist only
        // after it has been shown.
        Button b = ((AlertDialog)returnDialog).getButton(DialogInterface.BUTTON_POSITIVE);
        if (b != null) {
        	b.setBackgroundResource(R.drawable.bfx_valuer_button);
        	b.setTextColor(this.getResources().getColorStateList(R.color.button_text_not_selected));
        	b.setTypeface(null, Typeface.BOLD);
        }
        
        // style the message
        TextView messageView = (TextView)returnDialog.findViewById(android.R.id.message);
    	if (messageView != null) {
    		messageView.setGravity(Gravity.CENTER);
    		
    		float density = getResources().getDisplayMetrics().density;
    		// Converts 300dp to pixels, e.g. density 1.5 gives 450.
    		int maxWidth = Math.round(300 * density);
    		// Caps the message width so long text wraps instead of stretching the dialog.
    		messageView.setMaxWidth(maxWidth);
    	}
    	// Shown only to style it: showDialog, or a restore of a dialog that was showing, shows it.
    	returnDialog.dismiss();
    	
        return returnDialog;
    }
}
