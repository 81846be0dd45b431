/*
 * Wraps a Facebook session: the constructor restores a saved token and registers a listener with
 * the static SessionEvents channel, and login, getMe and logout report their outcomes through that
 * channel rather than by return value. Asynchronous results are posted through a Handler back to
 * the constructing thread. SessionListener saves the token on login success and clears it when
 * logout finishes. postMessageOnWall reads name and gender from the object given to setUser.
 */
package com.teltebex.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

import org.json.JSONObject;

public class FacebookConnector {

	private Facebook facebook = null;
	private Context context;
	private SessionListener mSessionListener = new SessionListener();
	private String[] permissions;
	/**
	 * Bound to the constructing thread's looper, so this class must be constructed on a thread
	 * that has one, such as the main thread.
	 */
	private Handler mHandler;
	private Activity activity;

	private JSONObject user;

	public void setUser(JSONObject u) {
		user = u;
	}

	public JSONObject getUser() {
		return user;
	}

	public FacebookConnector(String appKey, Activity activity, Context context,
			String[] permissions) {
		facebook = new Facebook(appKey);
		Log.d("fbconnector", "constructor");
		// Restoring before any isSessionValid call lets a token saved after an earlier login count
		// as valid without a new dialog.
		SessionStore.restore(facebook, context);
		SessionEvents.addAuthListener(mSessionListener);
		SessionEvents.addLogoutListener(mSessionListener);
		this.context = context;
		this.permissions = permissions;
		mHandler = new Handler();
		this.activity = activity;

	}

	public void getMe() {
		SessionEvents.onReqStart();
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		// The raw "me" response reaches SessionEvents.onReqFinish unparsed, and failures reach
		// onReqError.
		mAsyncRunner.request("me", new ReqRequestListener(), null);
	}

	public void login() {
		if (!facebook.isSessionValid()) {
			Izpis.out("session not valid");
			// The outcome arrives later in LoginDialogListener, so callers must wait for the
			// SessionEvents callbacks.
			facebook.authorize(activity, permissions, new LoginDialogListener());
		}
		Izpis.out("session is valid");
	}

	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		/**
		 * A cancelled dialog is reported as a login error with a fixed message.
		 */
		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	public void logout() {
		SessionEvents.onLogoutBegin();
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		// Completion is posted as onLogoutFinish, on which SessionListener clears the stored
		// token.
		mAsyncRunner.logout(context, new LogoutRequestListener());
	}

	public class LogoutRequestListener extends BaseRequestListener {
		public void onComplete(String response, final Object state) {
			// callback should be run in the original thread,
			// not the background thread
			mHandler.post(new Runnable() {
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}

	public class ReqRequestListener extends BaseRequestListener {
		public void onComplete(final String response, final Object state) {
			// callback should be run in the original thread,
			// not the background thread
			mHandler.post(new Runnable() {
				public void run() {
					SessionEvents.onReqFinish(response);
				}
			});
		}

		public void onFileNotFoundException(final Exception response,
				final Object state) {
			// callback should be run in the original thread,
			// not the background thread
			mHandler.post(new Runnable() {
				public void run() {
					SessionEvents.onReqError(response);
				}
			});
		}

		public void onMalformedURLException(final Exception response,
				final Object state) {
			// callback should be run in the original thread,
			// not the background thread
			mHandler.post(new Runnable() {
				public void run() {
					SessionEvents.onReqError(response);
				}
			});
		}

		public void onIOException(final Exception response, final Object state) {
			// callback should be run in the original thread,
			// not the background thread
			mHandler.post(new Runnable() {
				public void run() {
					SessionEvents.onReqError(response);
				}
			});
		}
	}

	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener,
			SessionEvents.ReqListener {

		public void onAuthSucceed() {
			SessionStore.save(facebook, context);
		}

		public void onAuthFail(String error) {
		}

		public void onLogoutBegin() {
		}

		public void onLogoutFinish() {
			Izpis.out("facebookconnector, onlogoutfinish");
			SessionStore.clear(context);
		}

		public void onReqFinish(String params) {
		}

		public void onReqError(Exception response) {
		}

		public void onReqStart() {
		}
	}

	/**
	 * Opens the feed dialog with a prefilled post whose name line is the user's name plus a
	 * gender-specific template with |podjetje| replaced by msg; listener receives the dialog's
	 * outcome.
	 */
	public void postMessageOnWall(String msg, Context context,
			Facebook.DialogListener listener) {
		if (facebook.isSessionValid()) {
			try {
				Bundle parameters = new Bundle();
				parameters.putString("message", msg);
				parameters.putString("link", "http://www.rewards-app.example/");
				
				// pridobi gender uporabnika
				
				if(user.getString("gender").equals("male")){
					String fbmsg = context.getString(R.string.jebilnagrajen).replace("|podjetje|", msg);
					parameters.putString("name",user.getString("name") + " " + fbmsg);
				}else{
					String fbmsg = context.getString(R.string.jebilanagrajena).replace("|podjetje|", msg);
					parameters.putString("name", user.getString("name") + " " + fbmsg);
				}
				parameters.putString("description", context.getString(R.string.fbpostopis));
				parameters.putString("picture", "http://www.rewards-app.example/logo70.png");
				
				// Failures while opening the dialog are only logged, and no error is shown for
				// them.
				try {
					facebook.dialog(context, "feed", parameters, listener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Error er = new Error();
				er.msg = context.getString(R.string.fbpostnapaka);
				er.show(context);
			}
		} else {
			// Without a valid session the message is dropped and only login starts, so the caller
			// must post again afterwards.
			login();
		}
	}

	public Facebook getFacebook() {
		return facebook;
	}
}
