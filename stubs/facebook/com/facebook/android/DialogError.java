// Stand-in for Facebook's Android SDK sign-in service, written for this app; it makes no network
// calls. Facebook's sign-in is a service that is not rebuilt here (see the README).
package com.facebook.android;

/**
 * A dialog that could not be shown, reported to Facebook.DialogListener.onError.
 */
public class DialogError extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message here. The SDK's DialogError also takes an error code and a failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
