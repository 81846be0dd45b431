// Stand-in for Facebook's Android SDK sign-in service, written for this app; it makes no network
// calls. Facebook's sign-in is a service that is not rebuilt here (see the README).
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import android.content.Context;

/**
 * Runs requests and logout for a Facebook session and reports to a RequestListener. With no
 * network there is nothing to wait for, so the work runs at once and the listener is called on
 * the calling thread before request or logout returns.
 */
public class AsyncFacebookRunner {

	private Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	/** Ends the session and reports onComplete("true", null). */
	public void logout(Context context, RequestListener listener) {
		fb.clearSession();
		listener.onComplete("true", null);
	}

	/** Reports Facebook.request(graphPath) to the listener, its errors to the matching handler. */
	public void request(String graphPath, RequestListener listener, Object state) {
		String response;
		try {
			response = fb.request(graphPath);
		} catch (FacebookError e) {
			listener.onFacebookError(e, state);
			return;
		} catch (FileNotFoundException e) {
			listener.onFileNotFoundException(e, state);
			return;
		} catch (MalformedURLException e) {
			listener.onMalformedURLException(e, state);
			return;
		} catch (IOException e) {
			listener.onIOException(e, state);
			return;
		}
		listener.onComplete(response, state);
	}

	public interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(Exception e, Object state);

		public void onFileNotFoundException(Exception e, Object state);

		public void onMalformedURLException(Exception e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}
}
