// Stand-in for Facebook's Android SDK sign-in service, written for this app; it makes no network
// calls. Facebook's sign-in is a service that is not rebuilt here (see the README).
package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared lists of listeners for sign-in, logout and request events, and the on... calls that
 * tell them, in the order they were added, on the thread that makes the call. A listener that
 * is already in a list is not added again.
 */
public class SessionEvents {

	private static List<AuthListener> authListeners = new ArrayList<AuthListener>();
	private static List<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();
	private static List<ReqListener> reqListeners = new ArrayList<ReqListener>();

	public static void addAuthListener(AuthListener listener) {
		if (!authListeners.contains(listener))
			authListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		if (!logoutListeners.contains(listener))
			logoutListeners.add(listener);
	}

	public static void addReqListener(ReqListener listener) {
		if (!reqListeners.contains(listener))
			reqListeners.add(listener);
	}

	// Each call goes over a copy, so a listener may add listeners while it is being told.

	public static void onLoginSuccess() {
		for (AuthListener l : new ArrayList<AuthListener>(authListeners))
			l.onAuthSucceed();
	}

	public static void onLoginError(String error) {
		for (AuthListener l : new ArrayList<AuthListener>(authListeners))
			l.onAuthFail(error);
	}

	public static void onLogoutBegin() {
		for (LogoutListener l : new ArrayList<LogoutListener>(logoutListeners))
			l.onLogoutBegin();
	}

	public static void onLogoutFinish() {
		for (LogoutListener l : new ArrayList<LogoutListener>(logoutListeners))
			l.onLogoutFinish();
	}

	public static void onReqStart() {
		for (ReqListener l : new ArrayList<ReqListener>(reqListeners))
			l.onReqStart();
	}

	public static void onReqFinish(String response) {
		for (ReqListener l : new ArrayList<ReqListener>(reqListeners))
			l.onReqFinish(response);
	}

	public static void onReqError(Exception error) {
		for (ReqListener l : new ArrayList<ReqListener>(reqListeners))
			l.onReqError(error);
	}

	public interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public interface LogoutListener {
		public void onLogoutBegin();

		public void onLogoutFinish();
	}

	public interface ReqListener {
		public void onReqStart();

		public void onReqFinish(String response);

		public void onReqError(Exception error);
	}
}
