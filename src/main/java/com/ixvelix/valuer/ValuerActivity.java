/*
 * Runs the main valuation form: the user picks a make, model, year and region through managed
 * dialogs, sets three sliders and three yes/no toggles, and valueClick packs the form's texts into
 * a results URL for ResultsActivity. Button and label text is the form's state: each picker writes
 * its choice into its button or restores the placeholder string, and valueClick treats placeholder
 * text as unset. A make can also come from a hull id: the HIN dialog starts decodeHIN and shows a
 * progress dialog, and onPostExecute either fills make, model and year or opens an error dialog
 * chosen by the length of currentHIN. On a start over WiFi, downloadMakes refreshes the bfx_makes
 * table that the make picker lists, but only when the stored update time is more than 30 days old.
 */
package com.ixvelix.valuer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Showing dialogs by id, ProgressDialog and Display.getHeight are all used throughout, hence the
 * class-wide suppression. The fields below are read and written on the main thread: in click
 * handlers, onPrepareDialog and onPostExecute.
 */
@SuppressWarnings("deprecation")
public class ValuerActivity extends Activity {
	
	/**
	 * Ids passed to showDialog. The activity calls onCreateDialog once per id and keeps that
	 * dialog, calling onPrepareDialog before every show. A dialog therefore keeps what was
	 * captured when it was first built, unless onPrepareDialog refreshes it.
	 */
	static final int DLG_INFO                      = 0;
	static final int DLG_MAKE                      = 1;
	static final int DLG_MAKE_NIL                  = 2;
	static final int DLG_MAKE_HIN                  = 3;
	static final int DLG_MAKE_HIN_PROGRESS         = 4;
	static final int DLG_MAKE_HIN_ERR              = 5;
	static final int DLG_MAKE_HIN_DECODE_ERR       = 6;
	static final int DLG_MAKE_HIN_DECODE_CC_ERR    = 7;
	static final int DLG_MODEL                     = 8;
	static final int DLG_YEAR                      = 9;
	static final int DLG_REGION                    = 10;
	static final int DLG_CELLULAR                  = 11;
	static final int DLG_OFFLINE                   = 12;
	static final int DLG_ENTER_MAKE                = 13;
	
	/**
	 * Assigned when the progress dialog is built and dismissed by decodeHIN.onPostExecute. It is
	 * set by then because the HIN OK handler calls showDialog right after execute, and
	 * onPostExecute cannot run on the main thread until that handler returns.
	 */
	ProgressDialog dlgProgress;
	/**
	 * Set by the progress dialog's Cancel button so that onPostExecute drops a result that arrives
	 * late.
	 */
	boolean cancelHINDecode = false;
	/**
	 * Last hull id entered. It starts empty, so the HIN field is empty the first time it opens.
	 */
	String currentHIN = ""; 
	
	/**
	 * Registered in onCreate and unregistered in onDestroy. The pair must stay matched, since
	 * unregistering a receiver that was never registered throws IllegalArgumentException.
	 */
	private ValuerReceiver receiver = new ValuerReceiver();
	 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valuer);   
        
        
        // One listener serves all three sliders and picks the label to update by the slider's id.
        sliderListener sldListener = new sliderListener();
        
        SeekBar sldCondition = (SeekBar) findViewById(R.id.sldCondition);
        sldCondition.setOnSeekBarChangeListener(sldListener);
        
        SeekBar sldEquipment = (SeekBar) findViewById(R.id.sldEquipment);
        sldEquipment.setOnSeekBarChangeListener(sldListener);
        
        SeekBar sldNavSys = (SeekBar) findViewById(R.id.sldNavSys);
        sldNavSys.setOnSeekBarChangeListener(sldListener);
        
        
        // Register to receive broadcasts when network connectivity changes
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, filter);
        
        ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conn.getActiveNetworkInfo();     
	
		// getActiveNetworkInfo returns null when there is no network, so the null test must come
		// before getType.
		if ((networkInfo != null) && (networkInfo.getType()==ConnectivityManager.TYPE_WIFI)) {
			// WiFi connection exists 
			
			// check for make list updates

			// need current time
			Calendar c = Calendar.getInstance();
			// Seconds since the epoch, the same unit that downloadMakes stores in
			// bfx_last_updated.
			long unix_time = (c.getTimeInMillis()/1000);
			
			// don't update if already updated in last 30 days
		
			long last_updated = 0;
			Database db = new Database(this);
			// With no stored row, last_updated stays 0. That is older than any current cutoff, so
			// a download starts.
			Object obj_last_updated = db.loadResult("bfx_last_updated", "last_updated", "table_name = 'bfx_makes'");	
			if (obj_last_updated != null) {
				// The stored value must be a decimal integer string; otherwise parseLong throws
				// NumberFormatException and onCreate fails.
				last_updated = Long.parseLong(obj_last_updated.toString());
			}	
	
			// 2592000 is 30 × 86400 seconds. Example: a stored 1,000,000 with a current time of
			// 3,600,000 gives a cutoff of 1,008,000, so the list counts as stale and is
			// downloaded.
			if ((last_updated) < (unix_time - 2592000))
			{
				downloadMakes task = new downloadMakes(this);
				// The argument is ignored, because doInBackground builds its URL from string
				// resources.
				task.execute("");	
			}
		}
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the receiver does not outlive the activity that
        // registered it.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Started on focus gain rather than in onCreate, because a frame animation started before
        // its window is shown may not play. Each gain sets the background again and starts it from
        // the first frame.
        if (hasFocus)
        {
	        ImageView imgAnimation = (ImageView) findViewById(R.id.imgAnimation);
	        imgAnimation.setBackgroundResource(R.drawable.slow_fishy);
	        AnimationDrawable frameAnimation = (AnimationDrawable) imgAnimation.getBackground();
	        frameAnimation.start(); 
        }
    }
    
    public void bfxLogoClick(View v)
    {
    	// Opens the bfx_domain address in whatever app handles ACTION_VIEW. If no app handles it,
    	// startActivity throws ActivityNotFoundException.
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.bfx_domain))); 
    	startActivity(browserIntent);	
    }	
    
    public void infoClick(View v)
    {
    	showDialog(DLG_INFO);
    }
    
    /**
     * The button's own text is its state: text equal to bfx_yes flips to bfx_no, and any other
     * text flips to bfx_yes. valueClick reads the same text back.
     */
    public void toggleClick(View v)
    {
    	Button btnToggle = (Button) v;
		
    	if (btnToggle.getText().toString().equals(getResources().getString(R.string.bfx_yes)))
    	{
			btnToggle.setText(getResources().getString(R.string.bfx_no));
			btnToggle.setTextColor(getResources().getColorStateList(R.color.button_text_not_selected));
    	}
    	else
    	{
			btnToggle.setText(getResources().getString(R.string.bfx_yes));
			btnToggle.setTextColor(getResources().getColorStateList(R.color.button_text_selected));
    	}
    }
    
    public void makeClick(View v)
    {
    	showDialog(DLG_MAKE);
    }
    
    public void modelClick(View v)
    {
    	showDialog(DLG_MODEL);
    }
    
    public void yearClick(View v)
    {
    	showDialog(DLG_YEAR);
    }
    
    public void regionClick(View v)
    {
    	showDialog(DLG_REGION);
    }    
    
    /**
     * Reads every value back from the on-screen button and label texts, so those texts are the
     * only source the URL is built from.
     */
    public void valueClick(View v)
    {    
    	String make = ((Button) findViewById(R.id.btnMake)).getText().toString();
    	
    	// Make is required. Empty text or the placeholder string opens DLG_ENTER_MAKE instead of
    	// launching results.
    	if ((make.length() > 0) && (!make.equals(getResources().getString(R.string.bfx_make))))
    	{
	    	// model (optional)
	    	String model = ((Button) findViewById(R.id.btnModel)).getText().toString();
	    	
	    	// Model and year are optional, and their placeholder text becomes an empty parameter.
	    	if (model.equals(getResources().getString(R.string.bfx_model)))
	    		model = "";
	    	
	    	// year (optional)
	    	String year = ((Button) findViewById(R.id.btnYear)).getText().toString();
	    	
	    	if (year.equals(getResources().getString(R.string.bfx_year)))
	    		year = "";
	    	
	    	// region 
	    	String region = ((Button) findViewById(R.id.btnRegion)).getText().toString();
	    	
	       	// Region is matched by its display text against five strings. The picker writes
	       	// entries from the bfx_regions array, so those entries must equal these strings to
	       	// map. Any other text, including the placeholder, falls back to NA.
	       	if (region.equals(getResources().getString(R.string.bfx_usa)))
	    		region = "NA";
	    	else if (region.equals(getResources().getString(R.string.bfx_uk)))
	    		region = "GB";
	    	else if (region.equals(getResources().getString(R.string.bfx_europe)))
	    		region = "EU";
	    	else if (region.equals(getResources().getString(R.string.bfx_row)))
	    		region = "RW";
	    	else if (region.equals(getResources().getString(R.string.bfx_ww)))
	    		region = "XX";
	    	else
	    		region = "NA";
	    	
	    	// condition
	    	String condition = ((TextView) findViewById(R.id.lblConditionValue)).getText().toString();
	    	
	    	// equipment
	    	String equipment = ((TextView) findViewById(R.id.lblEquipmentValue)).getText().toString();
	    	
	    	// navigation & electronics
	    	String navSys = ((TextView) findViewById(R.id.lblNavSysValue)).getText().toString();
	    	
	    	// warranty
	    	String warranty = ((Button) findViewById(R.id.btnWarranty)).getText().toString();
	      	// Toggles are sent as YES or NO. Any text other than bfx_yes counts as NO.
	      	if (warranty.equals(getResources().getString(R.string.bfx_yes)))
	      		warranty = "YES";
	    	else
	    		warranty = "NO";
	       	
	    	// diesel
	    	String diesel = ((Button) findViewById(R.id.btnDiesel)).getText().toString();
	      	if (diesel.equals(getResources().getString(R.string.bfx_yes)))
	      		diesel = "YES";
	    	else
	    		diesel = "NO";   
	      	
	    	// trailer
	    	String trailer = ((Button) findViewById(R.id.btnTrailer)).getText().toString();
	      	if (trailer.equals(getResources().getString(R.string.bfx_yes)))
	      		trailer = "YES";
	    	else
	    		trailer = "NO";   	    	
	    	    	
	    	
			// build Valuer results URL
			String valuerURL = String.format(getResources().getString(R.string.bfx_valuer_url),Uri.encode(make),Uri.encode(model),year,region,condition,equipment,navSys,warranty,diesel,trailer);	
	
	    	// launch results activity
			Intent resultIntent = new Intent(this,ResultsActivity.class);
			// The ten values fill the bfx_valuer_url format in order. Only make and model pass
			// through Uri.encode; the others are inserted as they are. ResultsActivity reads the
			// URL under this extra key.
			resultIntent.putExtra("com.ixvelix.valuer.valuer_url", valuerURL);
			startActivity(resultIntent);
    	}
    	else
    	{
    		showDialog(DLG_ENTER_MAKE);
    	}
    }
    
    
    // dialogs ==================================
    
    //
    // Config form: make, model, year etc dialogs
    //
    @Override
    @SuppressLint("NewApi")
    protected Dialog onCreateDialog(int id) {
    	// The first switch builds the dialog for the id. The second switch then styles the buttons
    	// and message of the AlertDialogs.
    	Dialog returnDialog = null;
		
		Point size = new Point();
    	int displayHeight;
    	
    	WindowManager w = getWindowManager();
    	
    	// The display height sets the offset and height of the list pickers below. getSize is used
    	// on newer releases and the older getHeight otherwise.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    	{
    		w.getDefaultDisplay().getSize(size);
    		displayHeight = size.y;
    	}
    	else
    	{
    		Display d = w.getDefaultDisplay();
    		displayHeight = d.getHeight();
    	}


        switch(id) {
        	//
			// Info / Help dialog
			//================================================================
			case DLG_INFO:
				// The title is a custom TextView so that it can be centered and sized at 22sp.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				
				TextView titleView = new TextView(this);
				titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
				titleView.setText(getResources().getString(R.string.app_name));
				
				alertDialog.setCustomTitle(titleView);
				alertDialog.setMessage(R.string.bfx_valuer_info);
				alertDialog.setNeutralButton(R.string.bfx_ok, null);
				returnDialog = alertDialog.create();
				break;
				
			//
			// Make list dialog
			//================================================================
			case DLG_MAKE:
	    		
	    		// A plain Dialog on the dual_spinner layout, with a letter index beside the make
	    		// list. As a managed dialog it is built once per activity instance, so its list
	    		// shows bfx_makes as it was when the picker first opened.
	    		final Dialog dialog = new Dialog(ValuerActivity.this);
	    		
	    		//database
	    		Database db = new Database(this);   
	    		
	    		String cols[] = {"_id","make"};
	    		// Each row holds the requested columns in order, so index 1 below is the make
	    		// text.
	    		ArrayList<ArrayList<Object>> makeList = db.loadObjectList("bfx_makes", cols, "make");	
	    		
	    		// The decode entry and the enter-your-own entry always sit at positions 0 and 1,
	    		// ahead of the table's makes.
	    		final ArrayList<String> stringMakes = new ArrayList<String>();
	    		stringMakes.add(getResources().getString(R.string.bfx_make_decode));
	    		stringMakes.add(getResources().getString(R.string.bfx_make_nil));
	    		Iterator<ArrayList<Object>> iterator = makeList.iterator();
	    		while(iterator.hasNext()) 
	    	    {
	    			ArrayList<Object> obj = iterator.next();
	    			stringMakes.add(obj.get(1).toString());
	    	    }
	
	    		ArrayList<String> stringAlphabet = new ArrayList<String>();
	    		// '[' is the character after 'Z', so this yields the 26 letters A to Z.
	    		for (char c ='A'; c !='[';c++)
	    		{
	    			stringAlphabet.add(String.valueOf(c));
	    		}
	    		
	    		
	    		dialog.setContentView(R.layout.dual_spinner);
	    		dialog.setTitle(R.string.bfx_make);
	    		
	    		
		        // display alphabet list
		        final ListView lvwAlphabet = (ListView) dialog.findViewById(R.id.lvwAlphabet);     
		   
		        
				ArrayAdapter<String> alphabetArrayAdapter = new ArrayAdapter<String>(this,R.layout.bfx_list_item, stringAlphabet);
		        		
		        lvwAlphabet.setAdapter(alphabetArrayAdapter);
	
		        // display make list
		        final ListView lvwMakes = (ListView) dialog.findViewById(R.id.lvwMakeList);     
	
			    ArrayAdapter<String> makesArrayAdapter = new ArrayAdapter<String>(this,R.layout.bfx_list_item, stringMakes);
			     
			    lvwMakes.setAdapter(makesArrayAdapter);	
			    
			    lvwAlphabet.setOnItemClickListener(new OnItemClickListener() {	
	
			    	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
			    		// Index entries are single letters, so the first character is the whole
			    		// entry.
			    		char item = ((TextView)view).getText().toString().toCharArray()[0];
	
			    		// scroll to the first make starting at or after the chosen letter
			    		int makeIndex = 0;
			    		// makeIndex counts every entry, including the two special ones, so it ends
			    		// as a position in the adapter. Comparison is by char code: choosing 'C'
			    		// stops at the first make whose first character is 'C' or later, and a
			    		// make that starts with a lower-case letter falls after every capital. If
			    		// no make qualifies, makeIndex ends equal to the list size.
			    		for (String s : stringMakes)
			    		{
			    			if ((!s.equals(getResources().getString(R.string.bfx_make_decode))) && 
			    				(!s.equals(getResources().getString(R.string.bfx_make_nil))))
			    			{
			    				if (s.charAt(0)>=item)
			    					break;
			    			}
			    			makeIndex++;
			    		}

			        	// The row is placed 10 pixels below the top of the list.
			        	lvwMakes.setSelectionFromTop(makeIndex, 10);
			        }
			    });
	
	
			    // Clicks are read from the row's text, not its position, so the two special
			    // entries are recognised by their strings.
			    lvwMakes.setOnItemClickListener(new OnItemClickListener() {	
	
			    	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
			    		String item = ((TextView) view).getText().toString();
	
			    		// The two special entries open follow-up dialogs instead of setting the
			    		// make. In every case the list dialog closes.
			    		if (item.equals(getResources().getString(R.string.bfx_make_nil)))
			    		{
			    			showDialog(DLG_MAKE_NIL);
			    		}
			    		else if (item.equals(getResources().getString(R.string.bfx_make_decode)))
			    		{
			    			showDialog(DLG_MAKE_HIN);
			    		}
			    		else
			    		{
				    		// The selected text colour marks the button as holding a real choice
				    		// rather than its placeholder.
				    		Button btnMake = (Button) findViewById(R.id.btnMake);
				    		btnMake.setText(item);		    		
				    		btnMake.setTextColor(getResources().getColorStateList(R.color.button_text_selected));
			    		}
			    		
				    	dialog.dismiss();
			        }
			    });	    				
	    		
		        //Cancel button 
		        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		    	// Bold, to match the buttons the second switch styles on the alert dialogs.
		    	btnCancel.setTypeface(null,Typeface.BOLD);
	            btnCancel.setOnClickListener(new OnClickListener() {
	            	@Override
	                public void onClick(View v) {
	      	        	dialog.cancel();
					}
	        	});
		       
		        // Places the picker over the lower two thirds of the screen without dimming.
		        // Example: a display height of 1200 px gives y = 380 and height = 800.
		        // FLAG_NOT_TOUCH_MODAL passes touches outside the dialog to the window behind it.
		        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		        
		        lp.y = (displayHeight/3)-20; 
		        lp.height = (displayHeight/3)*2;
		        lp.gravity = Gravity.TOP | Gravity.LEFT;
		        lp.dimAmount = 0f;
		        lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;	        

		        returnDialog = dialog;
		        break;
		        
			//
			// Enter new make dialog
			//================================================================
			case DLG_MAKE_NIL:
				// Free-text make entry. OK stores the title-cased text, and Cancel resets the make
				// button to its placeholder.
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.bfx_make);
	
				// Set an EditText view to get user input 
				final EditText input = new EditText(this);
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				input.setHint(R.string.bfx_make_enter);
				input.setBackgroundResource(R.drawable.bfx_theme_edit_text);
				alert.setView(input);
				
				alert.setPositiveButton(R.string.bfx_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// set make name to title case
						String[] words=input.getText().toString().split(" "); 
						// Example: "big  BOAT co" splits into big, an empty word, BOAT and co, and
						// becomes "Big  Boat Co". The double space survives because a space is
						// appended before each skipped empty word.
						StringBuilder sb = new StringBuilder(); 
						// words is empty when the input is only spaces, and words[0] is empty when
						// the input is empty or starts with a space. The result is then empty and
						// the make button goes back to its placeholder. Split drops trailing spaces.
						if(words.length>0 && words[0].length()>0) {
							// Uppercase the first letter of the first word
							sb.append(Character.toUpperCase(words[0].charAt(0)))
								.append(words[0].subSequence(1, words[0].length()).toString().toLowerCase());
							for(int i=1; i<words.length; i++) {
								sb.append(" ");
								// consecutive spaces give empty words
								if (words[i].length() == 0)
									continue;
								// Uppercase the first letter of all other words
								sb.append(Character.toUpperCase(words[i].charAt(0)))
									.append(words[i].subSequence(1, words[i].length()).toString().toLowerCase());
							}
						}
						String titleCaseValue = sb.toString();
						
				 
				  		Button btnMake = (Button) findViewById(R.id.btnMake);
				  		
				  		// An empty result restores the placeholder and its not-selected colour,
				  		// which valueClick then treats as no make.
				  		if (titleCaseValue.length()>0)
				  		{
					  		btnMake.setText(titleCaseValue);	
					  		btnMake.setTextColor(getResources().getColorStateList(R.color.button_text_selected));
				  		}
					  	else
				  		{
					  		btnMake.setText(R.string.bfx_make);	
					  		btnMake.setTextColor(getResources().getColorStateList(R.color.button_text_not_selected));
				  		}
					}
				});

				// Cancel also clears a make that was chosen earlier, not only the text being
				// typed.
				alert.setNegativeButton(R.string.bfx_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
						Button btnMake = (Button) findViewById(R.id.btnMake);
				  		btnMake.setText(R.string.bfx_make);	
				  		btnMake.setTextColor(getResources().getColorStateList(R.color.button_text_not_selected));
					}
				});

				returnDialog = alert.create();
				break;
							
			//
			// Decode from HIN dialog
			//================================================================			
			case DLG_MAKE_HIN:
				// As a managed dialog, its EditText is created once. onPrepareDialog refills it
				// from currentHIN before every show, which is how a retry shows the previous id or
				// the id with US- added.
				AlertDialog.Builder hin_alert = new AlertDialog.Builder(this);
				hin_alert.setMessage(R.string.bfx_make_hin_msg);

				// Set an EditText view to get user input 
				final EditText hin_input = new EditText(this);
				// onPrepareDialog finds the field by this id.
				hin_input.setId(R.id.txtHINInput);
				hin_input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				hin_input.setHint(R.string.bfx_make_hin_hint);
				hin_input.setBackgroundResource(R.drawable.bfx_theme_edit_text);
				hin_alert.setView(hin_input);

				hin_alert.setPositiveButton(R.string.bfx_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// Kept in a field so the error dialogs and onPostExecute can choose a
						// message by its length. Only 12 characters, or 15 with the '-' of a
						// country code such as US- at index 2, start a decode.
						currentHIN = hin_input.getText().toString();		
						
						// check for valid hull id
						if ((currentHIN.length() == 12) || 
							((currentHIN.length() == 15) && currentHIN.substring(2,3).equals("-")))
						{		 
			                // Hides the keyboard before the progress dialog appears.
			                InputMethodManager imm = (InputMethodManager)getSystemService(
			                      Context.INPUT_METHOD_SERVICE);
			                imm.hideSoftInputFromWindow(hin_input.getWindowToken(), 0);
	
			                decodeHIN task = new decodeHIN(ValuerActivity.this);
			                // The request URL is the bfx_hin_decode_url string followed by the
			                // hull id as typed.
			                task.execute(getResources().getString(R.string.bfx_hin_decode_url) + currentHIN);				
	
			                // showDialog runs onPrepareDialog, which clears cancelHINDecode for
			                // this decode.
			                showDialog(DLG_MAKE_HIN_PROGRESS);
							
						}
						else
						{
							// Any other length, or 15 characters without '-' at index 2, goes to
							// the invalid-id dialog. Its Retry reopens this dialog with the text
							// kept in currentHIN.
							showDialog(DLG_MAKE_HIN_ERR);
						}
					}
				});

				hin_alert.setNegativeButton(R.string.bfx_cancel, null);

				returnDialog = hin_alert.create();
				break;		
	
			//
			// Decode from HIN progress dialog
			//================================================================			
			case DLG_MAKE_HIN_PROGRESS:
				// Pressing Cancel closes the dialog and only sets cancelHINDecode. The request
				// keeps running, and onPostExecute discards its result.
				dlgProgress = new ProgressDialog(this);
				dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dlgProgress.setTitle(R.string.bfx_decode_progress_title);
				dlgProgress.setMessage(getResources().getString(R.string.bfx_decode_progress_msg));
			    dlgProgress.setButton(Dialog.BUTTON_NEGATIVE, getResources().getString(R.string.bfx_cancel), new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
			    		cancelHINDecode = true;
			    }});
				// Shown here, and dismissed once styled, for the same reason as the alert dialogs:
				// the Cancel button does not exist until the dialog is shown.
				dlgProgress.show();
			    
				// style the "Cancel" button
		        Button progressCancel = dlgProgress.getButton(Dialog.BUTTON_NEGATIVE);
		        if (progressCancel != null) {
		        	progressCancel.setBackgroundResource(R.drawable.bfx_valuer_button);
		        	progressCancel.setTextColor(getResources().getColorStateList(R.color.button_text_not_selected));
		        	progressCancel.setTypeface(null,Typeface.BOLD);
		        }
		        dlgProgress.dismiss();
			    
				returnDialog = dlgProgress;	
				break;
			    
			//
			// Invalid HIN error
			//================================================================
			case DLG_MAKE_HIN_ERR:
                // Cancel here also clears the make button to its placeholder, unlike Cancel in the
                // two decode-failed dialogs.
                AlertDialog.Builder hin_err_alert = new AlertDialog.Builder(this);
                hin_err_alert.setTitle(R.string.bfx_hin_error);
                hin_err_alert.setMessage(R.string.bfx_hin_error_msg);
                // Retry reopens the HIN dialog, where onPrepareDialog puts back the rejected text
                // for correction.
                hin_err_alert.setPositiveButton(R.string.bfx_retry, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                        // Retry
                        showDialog(DLG_MAKE_HIN);
                	}
                });
                hin_err_alert.setNegativeButton(R.string.bfx_cancel, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                		// Canceled.
                		Button btnMake = (Button) findViewById(R.id.btnMake);
                		btnMake.setText(R.string.bfx_make); 
                		btnMake.setTextColor(getResources().getColorStateList(R.color.button_text_not_selected));
                	}
                });
                returnDialog = hin_err_alert.create();
			    break;

			//
			// HIN decode failed error
			//================================================================
			case DLG_MAKE_HIN_DECODE_ERR:
                // Shown when a 12-character id fails to decode, and suggests the same id with a
                // US- prefix.
                AlertDialog.Builder decode_err_alert = new AlertDialog.Builder(this);
                decode_err_alert.setTitle(R.string.bfx_hin_decode_failed_title);
                // The suggested id in this message comes from currentHIN, and onPrepareDialog sets
                // it again on every show.
                decode_err_alert.setMessage(getResources().getString(R.string.bfx_hin_decode_failed) + "\n\n" + String.format(getResources().getString(R.string.bfx_hin_no_cc_decode_failed),"US-" + currentHIN) + "\n" + getResources().getString(R.string.bfx_hin_decode_failed_or));
                decode_err_alert.setPositiveButton(R.string.bfx_retry, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                		// Retry
                		currentHIN = "US-" + currentHIN;
                		showDialog(DLG_MAKE_HIN);
                	}
                });
                decode_err_alert.setNegativeButton(R.string.bfx_cancel, null);
                returnDialog = decode_err_alert.create();
			    break;

			//
			// HIN with country code decode failed error
			//================================================================
			case DLG_MAKE_HIN_DECODE_CC_ERR:
                // Shown when a 15-character id that has a country code fails. Retry reopens the
                // HIN dialog with the id unchanged so it can be edited.
                AlertDialog.Builder decode_err_cc_alert = new AlertDialog.Builder(this);
                decode_err_cc_alert.setTitle(R.string.bfx_hin_decode_failed_title);
                decode_err_cc_alert.setMessage(getResources().getString(R.string.bfx_hin_decode_failed) + "\n\n" + getResources().getString(R.string.bfx_hin_cc_decode_failed) + "\n" + getResources().getString(R.string.bfx_hin_decode_failed_or));
                decode_err_cc_alert.setPositiveButton(R.string.bfx_retry, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                		// Retry
                		showDialog(DLG_MAKE_HIN);
                	}
                });
                decode_err_cc_alert.setNegativeButton(R.string.bfx_cancel, null);
                returnDialog = decode_err_cc_alert.create();
			    break;
			    
			//
			// Model dialog
			//================================================================		    
			case DLG_MODEL:
                // Model text is stored as typed, with no title-casing, unlike the make entry.
                AlertDialog.Builder modelAlert = new AlertDialog.Builder(this);
                modelAlert.setTitle(R.string.bfx_model);

                // Set an EditText view to get user input 
                final EditText modelInput = new EditText(this);
                modelInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                modelInput.setHint(R.string.bfx_enter_model);
                modelInput.setBackgroundResource(R.drawable.bfx_theme_edit_text);
                modelAlert.setView(modelInput);

                modelAlert.setPositiveButton(R.string.bfx_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                  		Button btnModel = (Button) findViewById(R.id.btnModel);
                  		
                  		// Empty input puts back the placeholder, which valueClick treats as no
                  		// model.
                  		if (modelInput.getText().length()>0)
                  		{
                      		btnModel.setText(modelInput.getText());	
                      		btnModel.setTextColor(getResources().getColorStateList(R.color.button_text_selected));
                  		}
                    	else
                  		{
                      		btnModel.setText(R.string.bfx_model);	
                      		btnModel.setTextColor(getResources().getColorStateList(R.color.button_text_not_selected));
                  		}
                    }
                });

                // Cancel clears any model already chosen, not only the current edit.
                modelAlert.setNegativeButton(R.string.bfx_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                  		Button btnModel = (Button) findViewById(R.id.btnModel);
                  		btnModel.setText(R.string.bfx_model);	
                  		btnModel.setTextColor(getResources().getColorStateList(R.color.button_text_not_selected));
                    }
                });

                returnDialog = modelAlert.create();
			    break;

			//
			// Year dialog
			//================================================================	
			case DLG_YEAR:
	    		
	    		final Dialog dialogYear = new Dialog(ValuerActivity.this);
	    		
	    		// Years run from the current year down to 1930, newest first, so the array needs
	    		// thisYear - 1929 slots. With a current year Y there are Y - 1929 entries, the
	    		// last being 1930. The list is built once, when the dialog is first created.
	    		Calendar c = Calendar.getInstance(); 
	    		int thisYear = c.get(Calendar.YEAR);
	    		
	    		String years[] = new String[thisYear-1929];
	    		int i = 0;
	    		for(int year=thisYear;year>1929;year--) {
	    			years[i] = String.valueOf(year);
	    			i++;
	    		}
	
	    		dialogYear.setContentView(R.layout.dual_spinner);
	    		dialogYear.setTitle(R.string.bfx_year_title);
	    		
	    		
		        // hide alphabet list
		        final ListView lvwYearAlphabet = (ListView) dialogYear.findViewById(R.id.lvwAlphabet);     
		   
		        // Reuses the make picker's layout, with the letter index hidden and the make list
		        // holding the years.
		        lvwYearAlphabet.setVisibility(View.GONE);
				
		        // display year list
		        final ListView lvwYears = (ListView) dialogYear.findViewById(R.id.lvwMakeList);      
		        
			    ArrayAdapter<String> yearArrayAdapter = new ArrayAdapter<String>(this,R.layout.bfx_list_item, years);
			     
			    lvwYears.setAdapter(yearArrayAdapter);	
			   
			    lvwYears.setOnItemClickListener(new OnItemClickListener() {	
	
			    	// The chosen year is stored as button text, and valueClick sends it unchanged.
			    	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
			    		String item = ((TextView) view).getText().toString();
	
			    		Button btnYear = (Button) findViewById(R.id.btnYear);
			    		btnYear.setText(item);		    		
			    		btnYear.setTextColor(getResources().getColorStateList(R.color.button_text_selected));
	
				    	dialogYear.dismiss();
			        }
			    });	    				
	    		
		        //Cancel button 
		        Button btnYearCancel = (Button) dialogYear.findViewById(R.id.btnCancel);
		    	btnYearCancel.setTypeface(null,Typeface.BOLD);
	            btnYearCancel.setOnClickListener(new OnClickListener() {
	            	@Override
	                public void onClick(View v) {
	            		dialogYear.cancel();
					}
	        	});
		       
		        WindowManager.LayoutParams lpYear = dialogYear.getWindow().getAttributes();
		        
		        lpYear.y = (displayHeight/3)-20; 
		        lpYear.height = (displayHeight/3)*2;
		        lpYear.gravity = Gravity.TOP | Gravity.LEFT;
		        lpYear.dimAmount = 0f;
		        lpYear.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;	        

		        returnDialog = dialogYear;
		        break;

			//
			// Region dialog
			//================================================================	
	        case DLG_REGION:
	            
				final Dialog dialogRegion = new Dialog(ValuerActivity.this);
	
				dialogRegion.setContentView(R.layout.dual_spinner);
				dialogRegion.setTitle(R.string.bfx_region_title);
				
				
		        // hide alphabet list
		        final ListView lvwRegionAlphabet = (ListView) dialogRegion.findViewById(R.id.lvwAlphabet);     
		   
		        lvwRegionAlphabet.setVisibility(View.GONE);
				
		        // display region list
		        final ListView lvwRegions = (ListView) dialogRegion.findViewById(R.id.lvwMakeList);     
	
			    // Entries come from the bfx_regions array. The chosen text is what valueClick maps
			    // to a region code.
			    ArrayAdapter<CharSequence> regionArrayAdapter = new ArrayAdapter<CharSequence>(this,R.layout.bfx_list_item, getResources().getTextArray(R.array.bfx_regions));
			     
			    lvwRegions.setAdapter(regionArrayAdapter);	
			   
			    lvwRegions.setOnItemClickListener(new OnItemClickListener() {	
	
			    	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
			    		String item = ((TextView) view).getText().toString();
	
			    		Button btnRegion = (Button) findViewById(R.id.btnRegion);
			    		btnRegion.setText(item);		    		
			    		btnRegion.setTextColor(getResources().getColorStateList(R.color.button_text_selected));
	
				    	dialogRegion.dismiss();
			        }
			    });	    				
	    		
		        //Cancel button 
		        Button btnRegionCancel = (Button) dialogRegion.findViewById(R.id.btnCancel);
		    	btnRegionCancel.setTypeface(null,Typeface.BOLD);
	            btnRegionCancel.setOnClickListener(new OnClickListener() {
	            	@Override
	                public void onClick(View v) {
	            		dialogRegion.cancel();
					}
	        	});
		       
		        WindowManager.LayoutParams lpRegion = dialogRegion.getWindow().getAttributes();
		        
		        lpRegion.y = (displayHeight/3)-20; 
		        lpRegion.height = (displayHeight/3)*2;
		        lpRegion.gravity = Gravity.TOP | Gravity.LEFT;
		        lpRegion.dimAmount = 0f;
		        lpRegion.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;	        

		        returnDialog = dialogRegion;
		        break;
		        
			//
			// Cellular connection alert
			//================================================================				        
	        case DLG_CELLULAR:
	            // Message-only alert whose single OK button just closes it; the offline and
	            // make-required alerts below work the same way.
	            AlertDialog.Builder cellular_alert = new AlertDialog.Builder(this);
	            cellular_alert.setMessage(getResources().getString(R.string.no_wifi));
	            cellular_alert.setPositiveButton(R.string.bfx_ok,null);
	            returnDialog = cellular_alert.create();
	            break;

			//
			// Offline alert
			//================================================================				        
	        case DLG_OFFLINE:
	            AlertDialog.Builder offline_alert = new AlertDialog.Builder(this);
	            offline_alert.setMessage(getResources().getString(R.string.no_connection));
	            offline_alert.setPositiveButton(R.string.bfx_ok,null);
	            returnDialog = offline_alert.create();
	            break;
	            
			//
			// Make entry alert
			//================================================================				        
	        case DLG_ENTER_MAKE:
	            AlertDialog.Builder make_required_alert = new AlertDialog.Builder(this);
	            make_required_alert.setMessage(getResources().getString(R.string.bfx_enter_make));
	            make_required_alert.setPositiveButton(R.string.bfx_ok,null);
	            returnDialog = make_required_alert.create();
	            break;	            
	            
	        default:
	            break;
        }
        
        // Only AlertDialogs reach the default branch. The three list pickers are plain Dialogs
        // with their own Cancel button, and the progress dialog is styled where it is built.
        switch(id) {
	        // do not style the list pickers (Make, Year, Region) or the progress dialog
	        case DLG_MAKE:
	        case DLG_YEAR:
	        case DLG_REGION:
	        case DLG_MAKE_HIN_PROGRESS:
	        	break;
	        	
	        default:
	        	
	            // AlertDialog.getButton returns null until the dialog has been shown, so the
	            // dialog is shown here before its buttons are styled, and dismissed again below:
	            // showDialog, or a restore of a dialog that was showing, shows it. Every id that
	            // reaches this branch must have built an AlertDialog in the first switch. Otherwise
	            // the call or the cast below fails.
	            returnDialog.show();
	            
	    		// style the negative button
	            Button button = ((AlertDialog) returnDialog).getButton(Dialog.BUTTON_NEGATIVE);
	            if (button != null) {
	            	button.setBackgroundResource(R.drawable.bfx_valuer_button);
	            	button.setTextColor(getResources().getColorStateList(R.color.button_text_not_selected));
	            	button.setTypeface(null,Typeface.BOLD);
	            }
	
	    		// style the positive button 	
	            button = ((AlertDialog) returnDialog).getButton(Dialog.BUTTON_POSITIVE);
	            if (button != null) {
	            	button.setBackgroundResource(R.drawable.bfx_valuer_button);
	            	button.setTextColor(getResources().getColorStateList(R.color.button_text_not_selected));
	            	button.setTypeface(null,Typeface.BOLD);
	            }
	
	    		// style the neutral button	
	            button = ((AlertDialog) returnDialog).getButton(Dialog.BUTTON_NEUTRAL);
	            if (button != null) {
	            	button.setBackgroundResource(R.drawable.bfx_valuer_button);
	            	button.setTextColor(getResources().getColorStateList(R.color.button_text_not_selected));
	            	button.setTypeface(null,Typeface.BOLD);
	            }
	            
	            TextView messageView = (TextView)returnDialog.findViewById(android.R.id.message);
	            if (messageView != null)
	            {
	            	// center body text
	            	messageView.setGravity(Gravity.CENTER);
	            	// limit body width (dp to px)
	            	final float scale = getResources().getDisplayMetrics().density;
	            	// Converts 300dp to pixels, rounded to the nearest: 600 px at density 2.0.
	            	int limit = Math.round(300 * scale);
	            	messageView.setMaxWidth(limit);
	            }
	            returnDialog.dismiss();
	            
				break;
		}
		
        
        return returnDialog;

    }
    
    // called every time dialog launches
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {     
        // Runs before every show of a managed dialog, including the first, so state that changes
        // per show is set here rather than in onCreateDialog.
        switch(id) {
			case DLG_MAKE_HIN:
				EditText hinInput = (EditText) dialog.findViewById(R.id.txtHINInput);
				hinInput.setText(currentHIN);
				break;
			// Rebuilds the message, because the one set at creation holds currentHIN as it was
			// then.
			case DLG_MAKE_HIN_DECODE_ERR:
				((AlertDialog) dialog).setMessage(getResources().getString(R.string.bfx_hin_decode_failed) + "\n\n" + String.format(getResources().getString(R.string.bfx_hin_no_cc_decode_failed),"US-" + currentHIN) + "\n" + getResources().getString(R.string.bfx_hin_decode_failed_or));
				break;
			case DLG_MAKE_HIN_PROGRESS:
				// Clears the cancel flag for the decode just started. Without this reset, a cancel
				// from an earlier decode would hide this result.
				cancelHINDecode = false;
		}
    }
    
    
    // AsyncTasks ===============================================================
    
    //decodeHIN task for HIN decoding web service
    private class decodeHIN extends AsyncTask<String, Void, String> {	
    	
    	/**
    	 * Used for the toasts in onPostExecute. As an inner class, the AsyncTask also reads and
    	 * writes the activity's fields directly.
    	 */
    	private ValuerActivity parentActivity;
    	
        // constructor
        public decodeHIN(ValuerActivity parentActivity) {
            this.parentActivity = parentActivity;
        }  

        // call async function (executes on secondary thread)
		protected String doInBackground(String... urls) {
		
			// no URL param passed, return OK
			if (urls.length == 0)
			{
				// The HIN handler always passes a URL. With none, the result is OK; onPostExecute
				// shows it in an Unexpected toast because it contains no '//'.
				return "OK";
			}
						
			String url = urls[0];
			String http_resp_string;


	        // get response(run async on new thread)
	        try {
	    	    HttpGet httpRequest = new HttpGet(url);
	    	    HttpClient httpclient = new DefaultHttpClient();
	    	    // A new DefaultHttpClient is created for each request. execute blocks this worker
	    	    // thread, not the main thread.
	    	    HttpResponse http_response = httpclient.execute(httpRequest);
	 
	    	    // Any status other than 200, and any exception, collapse into the single marker
	    	    // ERR.
	    	    if (http_response.getStatusLine().getStatusCode() == 200) {
		    	    ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    	    // BasicResponseHandler returns the response body as a string.
		    	    http_resp_string = responseHandler.handleResponse(http_response);
	    	    }
	    	    else
	    	    {
	    	    	http_resp_string = "ERR";
	    	    }
	        }
	        catch (Exception e) {
	    	    http_resp_string = "ERR";
	    	    e.printStackTrace();
	        }
	        
			return http_resp_string;
		}  

    	
		/**
		 * Runs on the main thread after doInBackground. The progress dialog is dismissed even for
		 * a cancelled decode, which the Cancel click has already closed.
		 */
		protected void onPostExecute(String result) {
			
			// close progress dialog
			dlgProgress.dismiss();
			
			// only show result if not canceled
			if (!cancelHINDecode)
			{
				Button btnMake = (Button) findViewById(R.id.btnMake);
				Button btnModel = (Button) findViewById(R.id.btnModel);
				Button btnYear = (Button) findViewById(R.id.btnYear);
				
				if (result != "ERR")
				{
			        // A reply is expected in the form make//model//year; text without '//' is
			        // shown raw in a toast. split drops trailing empty strings, so
			        // "Maker//Model//" gives two parts and opens the error dialog rather than
			        // leaving the year empty.
			        if (result.indexOf("//")>-1)
			        {
						// split results
						String[] result_parts = result.split("//");
						
						// must have 3 results, manufacturer, name, model year
						if (result_parts.length == 3)
						{
							// A blank make counts as a failed decode. Model and year are copied
							// only when a make is present, and each blank part restores its
							// button's placeholder.
							if (result_parts[0].trim().length() > 0)
							{
								// update make button
								btnMake.setText(result_parts[0].trim());	
								btnMake.setTextColor(getResources().getColorStateList(R.color.button_text_selected));
								
								// update model button
								if (result_parts[1].trim().length() > 0)
								{
									btnModel.setText(result_parts[1].trim());
									btnModel.setTextColor(getResources().getColorStateList(R.color.button_text_selected));
								}
								else
								{
									btnModel.setText(R.string.bfx_model);
									btnModel.setTextColor(getResources().getColorStateList(R.color.button_text_not_selected));
								}	
								
								// update year button
								if (result_parts[2].trim().length() > 0)
								{
									btnYear.setText(result_parts[2].trim());
									btnYear.setTextColor(getResources().getColorStateList(R.color.button_text_selected));
								}
								else
								{
									btnYear.setText(R.string.bfx_year);
									btnYear.setTextColor(getResources().getColorStateList(R.color.button_text_not_selected));
								}
							}
							else
							{
								// The error dialog is chosen by id length. A length of 15 means a
								// country code was already given, so the US- suggestion is offered
								// only for 12-character ids.
								if (currentHIN.length() == 15)
									showDialog(DLG_MAKE_HIN_DECODE_CC_ERR);
								else
									showDialog(DLG_MAKE_HIN_DECODE_ERR);
							}
						}
						else
						{
							if (currentHIN.length() == 15)
								showDialog(DLG_MAKE_HIN_DECODE_CC_ERR);
							else
								showDialog(DLG_MAKE_HIN_DECODE_ERR);
						}
				        
			        }
			        else
			        {
			            // The toast shows the raw reply after fixed English text.
			            Toast.makeText(parentActivity, "Unexpected: " + result, Toast.LENGTH_LONG).show();
			        }
				}
				else
				{
					// ERR means the request threw or returned a status other than 200. The toast
					// sits at the top of the screen, 10 px down.
					try {
						Toast toast = Toast.makeText(parentActivity, getResources().getString(R.string.bfx_unavailable), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.TOP, 0, 10);
						toast.show();
					} catch (Exception e) {
		    	    	e.printStackTrace();
					}
				}
			}
		}
    }   
    
    
    //download makes list from web service
    private class downloadMakes extends AsyncTask<String, Void, String> {	
    	
    	/**
    	 * Used for the Database, findViewById and runOnUiThread.
    	 */
    	private ValuerActivity parentActivity;
    	
        // constructor
        public downloadMakes(ValuerActivity parentActivity) {
            this.parentActivity = parentActivity;
        }  

        // call async function (executes on secondary thread)
		protected String doInBackground(String... urls) {
		
			// The inner handler catches fetch failures and leaves xmlData empty. URL, IO and
			// parser failures past that point are printed. In each of these cases the timestamp is
			// not updated, so the next start on WiFi tries again. The AsyncTask returns an empty
			// string and has no onPostExecute.
			try {   
				Database db = new Database(parentActivity);
				String xmlData = "";
			
				try {
					// The address is built from four string resources. bfx_port must parse as an
					// int; a NumberFormatException here is caught by the inner handler.
					URL makeListURL = new URL(getResources().getString(R.string.bfx_url_protocol), getResources().getString(R.string.bfx_url_host), Integer.parseInt(getResources().getString(R.string.bfx_port)), getResources().getString(R.string.bfx_url_file_makes));
					InputStream is = makeListURL.openConnection().getInputStream();	
					BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
			
					String s = "";
					// readLine strips line breaks, so the lines are joined with nothing between
					// them.
					while ((s = buffer.readLine()) != null)
						xmlData += s;
					buffer.close();

				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Text before "<plist version" is dropped before parsing. pointer must be above 0
				// because substring(pointer - 1) keeps the '<' before the match. No match,
				// including an empty download, gives -1 and skips the update.
				int pointer = xmlData.indexOf("plist version");
				
				if (pointer>0)
				{
					xmlData = xmlData.substring(pointer-1);
			
					// getBytes uses the platform default charset, the same one the
					// InputStreamReader decoded with above.
					ByteArrayInputStream is = new ByteArrayInputStream(xmlData.getBytes());
	
					for (PListParser.Entry entry : new PListParser().parse(is)) {
						// INSERT OR REPLACE replaces any row that conflicts on a unique key, so a
						// repeat download updates makes in place instead of failing. Makes missing
						// from the new list are not deleted.
						db.getWritableDatabase().execSQL("INSERT OR REPLACE INTO bfx_makes (_id, make) VALUES (?, ?)", new Object[] { entry.key, entry.string });
					}
					
					// update last_updated time
					long unix_time = (Calendar.getInstance().getTimeInMillis()/1000);
					// UPDATE changes only an existing bfx_makes row. onCreate reads this value to
					// skip downloads for the next 30 days.
					db.getWritableDatabase().execSQL("UPDATE bfx_last_updated SET last_updated = " + String.valueOf(unix_time) + " WHERE table_name='bfx_makes'");
					// views may only be touched on the main thread
					final TextView lblConnection = (TextView) parentActivity.findViewById(R.id.lblConnection);
					parentActivity.runOnUiThread(new Runnable() {
						public void run() { lblConnection.setText(R.string.bfx_makes_updated); }
					});
				} 
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} 
			return "";	
		}  //End of doinbackground
    }  //End of async
       
    
    //
    // slider listener handles text changes to boat config sliders
    //
    
    private class sliderListener implements SeekBar.OnSeekBarChangeListener {
    	
    	/**
    	 * Progress units per step; both the label division and the snap in onStopTrackingTouch use
    	 * it.
    	 */
    	private int smoothnessFactor = 10;
                
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	// It would stay null only for a slider other than the three handled below, and
        	// onCreate attaches this listener to just those three.
        	TextView lblProgress = null;
        	
        	// progress / smoothnessFactor is integer division and truncates: a progress of 47
        	// gives 4, not 5. The label only shows the rounded step once onStopTrackingTouch snaps
        	// the bar to 50.
        	int newValue = progress / smoothnessFactor;
        	
        	switch(seekBar.getId()) {
	            case R.id.sldCondition:
	            	lblProgress = ((TextView) findViewById(R.id.lblConditionValue));
	            	break;	
	            	
	            case R.id.sldEquipment:
	            	lblProgress = ((TextView) findViewById(R.id.lblEquipmentValue));
	            	break;	
	            	
	            case R.id.sldNavSys:
	            	lblProgress = ((TextView) findViewById(R.id.lblNavSysValue));
	            	break;	 	
        	}
        	
        	lblProgress.setText(String.valueOf(newValue));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Rounds to the nearest multiple of 10 by adding half a step before the integer division:
         * 44 gives 49 / 10 * 10 = 40, and 45 gives 50. setProgress fires onProgressChanged, which
         * then shows the step in the label.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
           // snap to the nearest step
           seekBar.setProgress((seekBar.getProgress()+smoothnessFactor/2) / smoothnessFactor * smoothnessFactor); 
        }
    }
}
