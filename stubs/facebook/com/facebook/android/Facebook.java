// Stand-in for Facebook's Android SDK sign-in service, written for this app; it makes no network
// calls. Facebook's sign-in is a service that is not rebuilt here (see the README).
package com.facebook.android;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * One session: an access token and its expiry, and the account it belongs to. There is no
 * Facebook here: authorize signs in the account given by setAccount, or reports a cancelled
 * sign-in when none is given.
 */
public class Facebook {

	/** How long a session made by authorize stays valid: 60 days. */
	static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000;

	private static String accountEmail;
	private static String accountName;
	private static String accountGender;

	private String accessToken = null;
	private long accessExpires = 0;
	private String email;
	private String name;
	private String gender;

	/**
	 * Sets the account that the next authorize signs in, as a test or a run gives it. A null
	 * email clears it, so authorize then reports a cancelled sign-in.
	 */
	public static void setAccount(String email, String name, String gender) {
		accountEmail = email;
		accountName = email == null ? null : name;
		accountGender = email == null ? null : gender;
	}

	/** The app id names the app to Facebook; with no Facebook here it is not kept. */
	public Facebook(String appId) {
	}

	/**
	 * With an account set, makes a new session for it (a generated token, expiring in 60 days)
	 * and reports onComplete; with none, reports onCancel. Either way the listener is called
	 * later on the main thread, after authorize has returned.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		final Bundle values = new Bundle();
		if (accountEmail != null) {
			email = accountEmail;
			name = accountName;
			gender = accountGender;
			accessToken = UUID.randomUUID().toString();
			accessExpires = System.currentTimeMillis() + SESSION_LENGTH;
			values.putString("access_token", accessToken);
			values.putString("expires_in", String.valueOf(SESSION_LENGTH / 1000));
		}
		final boolean signedIn = accountEmail != null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (signedIn) {
					listener.onComplete(values);
				} else {
					listener.onCancel();
				}
			}
		});
	}

	/** Nothing to do: authorize starts no activity, so no result comes back for it. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * An expiry of 0 makes the session invalid here. In the SDK, 0 means the token never expires,
	 * so it stays valid.
	 */
	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < accessExpires;
	}

	/**
	 * Answers "me" with the signed-in account's profile as JSON (id, name, email, gender).
	 * Without a valid session, or for any other path, throws FacebookError.
	 */
	public String request(String graphPath) throws MalformedURLException, IOException {
		// Unlike the SDK, whose request returns the server's reply even when that reply is an
		// error, this stub throws FacebookError.
		if (!isSessionValid()) {
			throw new FacebookError("No valid session");
		}
		if (!"me".equals(graphPath)) {
			throw new FacebookError("Unsupported request: " + graphPath);
		}
		try {
			JSONObject me = new JSONObject();
			me.put("id", userId());
			me.put("name", name);
			me.put("email", email);
			me.put("gender", gender);
			return me.toString();
		} catch (JSONException e) {
			throw new FacebookError(e.getMessage());
		}
	}

	/**
	 * Shows the "feed" post that would be made (its name and description) in a plain dialog.
	 * OK reports onComplete with a post_id; backing out reports onCancel. Must be called on the
	 * main thread, with an activity as context.
	 */
	public void dialog(Context context, String action, Bundle parameters,
			final DialogListener listener) {
		if (!"feed".equals(action)) {
			listener.onError(new DialogError("Unsupported dialog: " + action));
			return;
		}
		// The SDK shows the feed dialog without a session too and only adds the token when the
		// session is valid.
		if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("No valid session"));
			return;
		}
		String postName = parameters == null ? null : parameters.getString("name");
		String description = parameters == null ? null : parameters.getString("description");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(postName == null ? "" : postName)
				.setMessage(description == null ? "" : description)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Bundle values = new Bundle();
						values.putString("post_id", userId() + "_" + System.currentTimeMillis());
						listener.onComplete(values);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				});
		builder.create().show();
	}

	/** A stable id for the signed-in account, made from its e-mail. */
	private String userId() {
		return String.valueOf(email == null ? 0 : email.hashCode() & 0xffffffffL);
	}

	String getAccessToken() {
		return accessToken;
	}

	long getAccessExpires() {
		return accessExpires;
	}

	String getEmail() {
		return email;
	}

	String getName() {
		return name;
	}

	String getGender() {
		return gender;
	}

	/** Sets the session, as SessionStore restores it. */
	void setSession(String accessToken, long accessExpires, String email, String name,
			String gender) {
		this.accessToken = accessToken;
		this.accessExpires = accessExpires;
		this.email = email;
		this.name = name;
		this.gender = gender;
	}

	/** Ends the session, as AsyncFacebookRunner.logout does. */
	void clearSession() {
		setSession(null, 0, null, null, null);
	}

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
