package com.teltebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.android.Facebook;
import com.teltebex.server.WebServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

/**
 * Base of the app's tests: a fresh web service replacement the app is pointed at, the host's media
 * info for the app's sounds, the app's static state cleared, and AsyncTasks run on demand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected WebServiceStub server;
	protected PausedExecutorService background;

	@Before
	public void startHost() throws Exception {
		server = WebServiceStub.start();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		Facebook.setAccount(null, null, null);
		for (String list : new String[] {"authListeners", "logoutListeners", "reqListeners"}) ((java.util.List<?>) org.robolectric.util.ReflectionHelpers.getStaticField(com.facebook.android.SessionEvents.class, list)).clear();
		Globals.uporabnik = null;
		Globals.prijavljen = false;
		Globals.mojiPonudniki = new ArrayList<Ponudnik>();
		Globals.najdeniPonudniki = new ArrayList<Ponudnik>();
		Globals.odstranjene = new ArrayList<Kartica>();
		Globals.latitude = 0;
		Globals.longitude = 0;
		Globals.jezikspremenjen = false;
	}

	@After
	public void stopHost() {
		server.stop();
	}

	/** Runs queued background work and the main looper until both are quiet. */
	protected void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		while (background.runAll() > 0) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
