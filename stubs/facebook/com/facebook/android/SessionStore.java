// Stand-in for Facebook's Android SDK sign-in service, written for this app; it makes no network
// calls. Facebook's sign-in is a service that is not rebuilt here (see the README).
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps a session (token, expiry and the account it belongs to) in the app's shared
 * preferences, so a later start can restore it.
 */
public class SessionStore {

	private static final String PREFS = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String EMAIL = "email";
	private static final String NAME = "name";
	private static final String GENDER = "gender";

	public static boolean save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		editor.putString(EMAIL, session.getEmail());
		editor.putString(NAME, session.getName());
		editor.putString(GENDER, session.getGender());
		return editor.commit();
	}

	/** Puts the saved session into the given Facebook; true when it is still valid. */
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		session.setSession(prefs.getString(TOKEN, null), prefs.getLong(EXPIRES, 0),
				prefs.getString(EMAIL, null), prefs.getString(NAME, null),
				prefs.getString(GENDER, null));
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
