// Stand-in for Facebook's Android SDK sign-in service, written for this app; it makes no network
// calls. Facebook's sign-in is a service that is not rebuilt here (see the README).
package com.facebook.android;

/**
 * A RequestListener whose error handlers do nothing; subclasses give onComplete and override
 * the errors they care about.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	public void onIOException(Exception e, Object state) {
	}

	public void onFileNotFoundException(Exception e, Object state) {
	}

	public void onMalformedURLException(Exception e, Object state) {
	}

	public void onFacebookError(FacebookError e, Object state) {
	}
}
