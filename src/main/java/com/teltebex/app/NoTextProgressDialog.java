/*
 * Creates, configures and shows a spinner dialog in one call. The shorter overloads default to not
 * indeterminate, not cancelable and no cancel listener.
 */
package com.teltebex.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A progress dialog in style NoTextDialog: just the spinner, whatever title and message it gets.
 */
public class NoTextProgressDialog extends ProgressDialog {

	public NoTextProgressDialog(Context context) {
		super(context, R.style.NoTextDialog);
	}

	public static NoTextProgressDialog show(Context context, CharSequence title, CharSequence message) {
		return show(context, title, message, false);
	}

	public static NoTextProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate) {
		// Not cancelable, so Back does not close it; the caller must dismiss the returned dialog.
		return show(context, title, message, indeterminate, false, null);
	}

	public static NoTextProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		NoTextProgressDialog dialog = new NoTextProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		// Shown before returning, so callers get a dialog already on screen and keep it only to
		// dismiss it.
		dialog.show();
		return dialog;
	}
}
