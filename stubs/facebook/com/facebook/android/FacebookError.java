// Stand-in for Facebook's Android SDK sign-in service, written for this app; it makes no network
// calls. Facebook's sign-in is a service that is not rebuilt here (see the README).
package com.facebook.android;

/**
 * A refused request, such as asking for "me" without a valid session. Unchecked, so callers
 * catch it only where they catch Exception.
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message here. The SDK's FacebookError can also carry an error type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
