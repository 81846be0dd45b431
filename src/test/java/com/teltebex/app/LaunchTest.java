/*
 * Robolectric tests of ZacetniActivity on the first launch and on later launches, of a stored
 * logged-in user going straight to MainActivity, of TutorialActivity paging by swipes, and of the
 * shared HTTP client. First-launch state persists between builds in the same test: the second
 * ZacetniActivity starts nothing. The swipe helper sends a down and an up event to the image of
 * the page that is showing. Each assertion about a started activity reads the intent from the
 * shadow of the activity that started it.
 */
package com.teltebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start, the tutorial, and the app's shared HTTP client. */
public class LaunchTest extends AppTest {

	@Test
	public void firstLaunchShowsChoicesWithTutorialOnTopOnlyOnce() {
		ZacetniActivity start = Robolectric.buildActivity(ZacetniActivity.class).setup().get();
		RelativeLayout container = start.findViewById(R.id.container);
		// The container holds one child, the choice panel, whose three buttons must all be
		// visible.
		assertEquals(1, container.getChildCount());
		for (int id : new int[] { R.id.prijavabtn, R.id.registracijabtn, R.id.fbbutton })
			assertTrue(container.getChildAt(0).findViewById(id).isShown());
		Intent tutorial = shadowOf(start).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		assertFalse(start.isFinishing());

		ZacetniActivity again = Robolectric.buildActivity(ZacetniActivity.class).setup().get();
		// No tutorial on the second build, so the first build recorded that the first launch had
		// happened.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void storedLoggedInUserGoesStraightToMain() {
		// The preference is preset so this start is not treated as the first launch, and
		// MainActivity is the first intent the shadow records.
		RuntimeEnvironment.getApplication().getSharedPreferences("app.TelteBex", 0).edit().putBoolean("firstrun", true).commit();
		DatabaseHandler dh = new DatabaseHandler(RuntimeEnvironment.getApplication());
		// The password is stored hex-encoded through Globals.bin2hex, and "0" marks a user who is
		// not a Facebook user.
		dh.adduporabnik(new Uporabnik(7, "phone", "ana@example.com", Globals.bin2hex("geslo1"), "0"));
		ZacetniActivity start = Robolectric.buildActivity(ZacetniActivity.class).setup().get();
		Intent main = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(start.isFinishing());
		assertTrue(Globals.prijavljen);
	}

	@Test
	public void tutorialSwipesBackAndForthAndClosesPastTheLastPage() {
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		ViewFlipper flipper = tutorial.findViewById(R.id.viewFlipper);
		swipe(tutorial, 0, 300); // back on the first page: stays
		assertEquals(0, flipper.getDisplayedChild());
		// Each forward swipe must target the page being shown, because swipe dispatches to that
		// page's image; two of them reach page 2.
		swipe(tutorial, 0, -300);
		swipe(tutorial, 1, -300);
		assertEquals(2, flipper.getDisplayedChild());
		swipe(tutorial, 2, 300);
		assertEquals(1, flipper.getDisplayedChild());
		swipe(tutorial, 1, 50); // too short to count
		assertEquals(1, flipper.getDisplayedChild());
		swipe(tutorial, 1, -300);
		swipe(tutorial, 2, -300);
		assertEquals(3, flipper.getDisplayedChild());
		assertFalse(tutorial.isFinishing());
		// A forward swipe on the last page, index 3, closes the tutorial instead of moving.
		swipe(tutorial, 3, -300);
		assertTrue(tutorial.isFinishing());
	}

	/** A finger moved by dx across the image of the given page (negative: to the left, forward). */
	private void swipe(TutorialActivity tutorial, int page, float dx) {
		// Page indexes run from 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
		int[] images = { R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4 };
		View image = tutorial.findViewById(images[page]);
		long t = SystemClock.uptimeMillis();
		// The down event is at (400, 300) and the up event 100 ms later at (400 + dx, 300); dx =
		// -300 ends at x = 100. No move events are sent.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400 + dx, 300, 0));
	}

	@Test
	public void sharedHttpClientServesTwoRequestsAtOnce() throws Exception {
		DefaultHttpClient client = HttpClientFactory.getThreadSafeClient();
		// The URL comes from the teltebex.config system property, which the test run must set.
		String config = System.getProperty("teltebex.config");
		HttpResponse first = client.execute(new HttpGet(config)); // its connection is still held
		// This second request passes only if the client can hand out another connection while the
		// first one is still held.
		HttpResponse second = client.execute(new HttpGet(config));
		assertEquals(200, first.getStatusLine().getStatusCode());
		assertEquals(200, second.getStatusLine().getStatusCode());
	}
}
