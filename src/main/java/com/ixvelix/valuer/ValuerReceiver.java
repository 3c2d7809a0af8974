package com.ixvelix.valuer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.TextView;

public class ValuerReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		ConnectivityManager conn = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo networkInfo = conn.getActiveNetworkInfo();
		// a network that is not connected (still connecting, or dropped) counts as none
		if (networkInfo != null && !networkInfo.isConnected())
			networkInfo = null;
		// Assumes this receiver was registered by a ValuerActivity, since the context is cast to
		// it.
		ValuerActivity va = (ValuerActivity)context;
		Button btnValue = (Button) va.findViewById(R.id.btnValue);
		
		// Wi-Fi allows valuing. Any other connection also allows it but shows DLG_CELLULAR. No
		// connected network disables the Value button.
		if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			TextView lblConnection = (TextView) va.findViewById(R.id.lblConnection);
			lblConnection.setText(context.getResources().getString(R.string.connected));
			lblConnection.setTextColor(context.getResources().getColor(R.color.connection_ok));
			btnValue.setClickable(true);
			btnValue.setEnabled(true);
		} else if(networkInfo != null) {
			TextView lblConnection = (TextView) va.findViewById(R.id.lblConnection);
			lblConnection.setText(context.getResources().getString(R.string.no_wifi));
			lblConnection.setTextColor(context.getResources().getColor(R.color.connection_ok));
			btnValue.setClickable(true);
			btnValue.setEnabled(true);
			
			// flash the warning, that wifi is off
			va.showDialog(ValuerActivity.DLG_CELLULAR);
		} else if(networkInfo == null) {
			TextView lblConnection = (TextView) va.findViewById(R.id.lblConnection);
			lblConnection.setText(context.getResources().getString(R.string.no_connection));
			lblConnection.setTextColor(context.getResources().getColor(R.color.connection_warning));
			btnValue.setClickable(false);
			btnValue.setEnabled(false);
			
			// flash the alert, that there is no connection
			va.showDialog(ValuerActivity.DLG_OFFLINE);
		}
      
    }
}
