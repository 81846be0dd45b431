package com.teltebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.android.Facebook;
import com.facebook.android.SessionEvents;
import com.teltebex.server.WebServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's tests: a fresh web service replacement the app is pointed at, the host's media
 * info for the app's sounds and its device id, the app's static state cleared, and AsyncTasks run on demand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected WebServiceStub server;
	protected PausedExecutorService background;

	@Before
	public void startHost() throws Exception {
		// A new server for every test, stopped in stopHost.
		server = WebServiceStub.start();
		// Any data source reports 100 ms long with no preparation delay, so the shadow player can
		// prepare the app's sounds.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// the phone's id, which the app sends to the server as phoneIdStr
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		background = new PausedExecutorService();
		// AsyncTasks queue here and run only when a test calls settle().
		ShadowPausedAsyncTask.overrideExecutor(background);
		// No Facebook account unless a test sets one.
		Facebook.setAccount(null, null, null);
		// the Facebook stand-in's listener lists are static, filled by earlier tests' activities
		for (String list : new String[] {"authListeners", "logoutListeners", "reqListeners"})
			((List<?>) ReflectionHelpers.getStaticField(SessionEvents.class, list)).clear();
		// These statics outlive a test in the same JVM, so each test starts from the same values.
		Globals.uporabnik = null;
		Globals.prijavljen = false;
		Globals.mojiPonudniki = new ArrayList<Ponudnik>();
		Globals.najdeniPonudniki = new ArrayList<Ponudnik>();
		Globals.odstranjene = new ArrayList<Kartica>();
		Globals.latitude = 0;
		Globals.longitude = 0;
		Globals.jezikspremenjen = false;
		IskanjeActivity.lastpage = 1;
	}

	@After
	public void stopHost() {
		server.stop();
	}

	/** The phone's network connected (wifi), or none. */
	protected void online(boolean on) {
		// A null active network is how the app sees no connection.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Runs queued background work and the main looper until both are quiet. */
	protected void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		// Repeats while anything ran, because background results post to the main thread, and the
		// main thread may queue more background work.
		while (background.runAll() > 0) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
