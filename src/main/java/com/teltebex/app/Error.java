package com.teltebex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * An error from a screen or from WebServiceCvetko: code tells what failed ("0" until something
 * sets it, which ConnectionChangeReceiver reads after a confirmed hit), msg is what the user is shown.
 */
public class Error {

	/**
	 * Stays "0" unless a caller sets it.
	 */
	public String code = "0";
	public String msg = "";

	public void show(Context context) {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setMessage(msg);
		// The only button just closes the dialog; nothing else runs on OK.
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		ad.show();
	}
}
