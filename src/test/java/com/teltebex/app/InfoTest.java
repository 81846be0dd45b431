/*
 * Robolectric tests of InfoActivity: logging out, the redirect when nobody is logged in, the four
 * tabs with their links and the language switch. The loggedIn helper stores a user and one card
 * through DatabaseHandler and sets Globals.uporabnik and Globals.prijavljen before InfoActivity is
 * built. Each test then clicks views and reads the intents the activity started from its shadow.
 * getNextStartedActivity removes each intent as it is read, so each call sees the next one.
 * settle() from AppTest runs pending background work before any state is checked.
 */
package com.teltebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.facebook.android.Facebook;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The info screen and the language, through InfoActivity as the info icon starts it, with a
 * user stored and logged in the way GetUserAsync leaves one. TabHost runs its framework code here:
 * Robolectric's own ShadowTabHost keeps the tabs in a list of its own and never fills the TabWidget.
 */
@Config(shadows = {InfoTest.RealTabHost.class, InfoTest.RealTabSpec.class})
public class InfoTest extends AppTest {

	// A shadow with no @Implementation methods takes the place of Robolectric's default TabHost
	// shadow, so each TabHost call runs the framework method.
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// The same empty replacement for TabSpec, paired with RealTabHost above.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// fb "1" makes a Facebook user with an empty password; any other value gives "geslo1". fb is
	// dereferenced, so null throws. The activity is returned after setup(), so it has already been
	// created, started and resumed.
	private InfoActivity loggedIn(String fb) {
		Uporabnik user = new Uporabnik(7, "tel", "ana@example.com", fb.equals("1") ? "" : "geslo1", fb);
		DatabaseHandler dh = new DatabaseHandler(RuntimeEnvironment.getApplication());
		dh.adduporabnik(user);
		// The stored card gives the logout test a nonzero card count to see drop to 0.
		dh.addkartica(new Kartica(5, "Kava", 10, 4, 3, "Kava", "2099-12-31"));
		// The Globals fields are set as well as the database row; the test that builds
		// InfoActivity without this helper shows the screen closing when they are missing.
		Globals.uporabnik = user;
		Globals.prijavljen = true;
		return Robolectric.buildActivity(InfoActivity.class).setup().get();
	}

	// Throws ClassCastException if the view with this id is not a TextView.
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void logoutLeavesNoStoredUserAndShowsTheStartScreen() {
		InfoActivity info = loggedIn("0");
		info.findViewById(R.id.odjavabtn).performClick();
		assertTrue(info.isFinishing());
		Intent start = shadowOf(info).getNextStartedActivity();
		assertEquals(ZacetniActivity.class.getName(), start.getComponent().getClassName());
		// The start screen is built from the exact intent the logout started, and settle() lets
		// its work finish before the database is read.
		ZacetniActivity zacetni = Robolectric.buildActivity(ZacetniActivity.class, start).setup().get();
		settle();
		DatabaseHandler dh = new DatabaseHandler(zacetni);
		// Both the user row and the card from loggedIn must be gone, not just the login flag.
		assertNull(dh.getUporabnik());
		assertEquals(0, dh.getKarticeCount());
		assertFalse(Globals.prijavljen);
		// The start screen stays open and shows its registration button, so it did not forward to
		// MainActivity.
		assertFalse(zacetni.isFinishing());
		assertTrue(zacetni.findViewById(R.id.registracijabtn).isShown());
	}

	@Test
	public void logoutOfAFacebookUserEndsTheFacebookSession() {
		// Sets the account that the following Facebook login returns.
		Facebook.setAccount("ana@example.com", "Ana", "female");
		InfoActivity info = loggedIn("1");
		new FacebookConnector(Globals.FACEBOOK_APPID, info, info, new String[] {"email"}).login();
		settle();
		// A new connector with no permissions still sees a valid session, so the session is not
		// kept in the connector that logged in.
		assertTrue(new FacebookConnector(Globals.FACEBOOK_APPID, info, info, null).getFacebook().isSessionValid());
		info.findViewById(R.id.odjavabtn).performClick();
		// The start screen is built and the queue drained before the check, so the session may end
		// in either activity's work.
		Robolectric.buildActivity(ZacetniActivity.class, shadowOf(info).getNextStartedActivity()).setup();
		settle();
		assertFalse(new FacebookConnector(Globals.FACEBOOK_APPID, info, info, null).getFacebook().isSessionValid());
	}

	@Test
	public void aUserWhoIsNotLoggedInIsSentToTheStartScreen() {
		// Nothing is stored and Globals is not set here, so InfoActivity finishes during setup()
		// and forwards to ZacetniActivity.
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		assertTrue(info.isFinishing());
		assertEquals(ZacetniActivity.class.getName(),
				shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theScreenShowsFourTabsTheUserAndTheVersionAndItsLinksOpen() throws Exception {
		InfoActivity info = loggedIn("0");
		TabWidget tabs = ((TabHost) info.findViewById(R.id.tabhost)).getTabWidget();
		// Both arrays are in tab order: index i pairs the title and the icon of tab i.
		int[] titles = {R.string.profil, R.string.pomoc, R.string.nastavitve, R.string.kontakt};
		int[] icons = {R.drawable.user, R.drawable.vprasaj, R.drawable.iikonameni, R.drawable.ivimeniju};
		assertEquals(4, tabs.getTabCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(info.getString(titles[i]), ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.title)).getText().toString());
			ImageView icon = (ImageView) tabs.getChildTabViewAt(i).findViewById(R.id.icon);
			// getCreatedFromResId names the drawable resource that produced the icon.
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		assertTrue(info.findViewById(R.id.tab1).isShown());
		assertFalse(info.findViewById(R.id.tab4).isShown());
		assertEquals("ana@example.com", text(info, R.id.emailtxt));

		// Tab index 3 is the contact tab; clicking its indicator view switches content from tab1
		// to tab4.
		tabs.getChildTabViewAt(3).performClick();
		assertTrue(info.findViewById(R.id.tab4).isShown());
		assertFalse(info.findViewById(R.id.tab1).isShown());
		assertEquals(info.getPackageManager().getPackageInfo(info.getPackageName(), 0).versionName,
				text(info, R.id.verzija));
		// The set catches two views opening the same page; five distinct URLs are required.
		Set<String> pages = new HashSet<String>();
		for (int id : new int[] {R.id.splosnipogojibtn, R.id.wwwtextview, R.id.linkzapodjetja, R.id.fbicon, R.id.twicon}) {
			info.findViewById(id).performClick();
			Intent browser = shadowOf(info).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertTrue(browser.getDataString().startsWith("http"));
			pages.add(browser.getDataString());
		}
		assertEquals(5, pages.size());
		info.findViewById(R.id.emailtextview).performClick();
		Intent chooser = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real SEND intent in EXTRA_INTENT; its recipient list must be
		// exactly the address shown.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Arrays.asList(text(info, R.id.emailtextview)), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		info.findViewById(R.id.telefonskatextview).performClick();
		Intent dial = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The URI is decoded first, so characters of the shown number that are percent-encoded in
		// the URI still compare equal.
		assertEquals("tel:" + text(info, R.id.telefonskatextview), Uri.decode(dial.getDataString()));

		info.findViewById(R.id.tutorialbtn).performClick();
		assertEquals(TutorialActivity.class.getName(),
				shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "sl")
	public void choosingEnglishAppliesItAtOnceAndAtTheNextStart() {
		InfoActivity info = loggedIn("0");
		// Captured while the qualifier gives Slovene resources, as the baseline the English text
		// must differ from.
		String slovene = text(info, R.id.shranijezik);
		Spinner spinner = (Spinner) info.findViewById(R.id.spinner1);
		List<Object> offered = new ArrayList<Object>();
		for (int i = 0; i < spinner.getCount(); i++) {
			offered.add(spinner.getItemAtPosition(i));
		}
		// Compared as sets, so the spinner's order does not matter; indexOf then finds English
		// wherever it sits.
		assertEquals(new HashSet<Object>(Arrays.asList("Slovenščina", "English", "Deutsch")), new HashSet<Object>(offered));
		spinner.setSelection(offered.indexOf("English"));
		// Saving finishes the activity and starts it again; the reloaded screen is built from that
		// intent.
		info.findViewById(R.id.shranijezik).performClick();
		assertTrue(info.isFinishing());
		InfoActivity reloaded = Robolectric.buildActivity(InfoActivity.class,
				shadowOf(info).getNextStartedActivity()).setup().get();
		String english = text(reloaded, R.id.shranijezik);
		assertNotEquals(slovene, english);
		assertEquals("en", reloaded.getResources().getConfiguration().locale.getLanguage());
		assertEquals(english, reloaded.getString(Globals.getStringIdentifier(reloaded, "shrani"))); // a string by its name

		// The next start: the process comes up in the system's Slovene and Globals.onCreate
		// applies the stored choice.
		Globals app = (Globals) RuntimeEnvironment.getApplication();
		Configuration system = new Configuration();
		system.locale = new Locale("sl");
		app.getResources().updateConfiguration(system, null);
		// Confirms the reset took effect, so the English text seen afterwards comes from
		// app.onCreate and not from the earlier configuration.
		assertEquals(slovene, app.getString(R.string.shrani));
		app.onCreate();
		InfoActivity next = Robolectric.buildActivity(InfoActivity.class).setup().get();
		assertEquals(english, text(next, R.id.shranijezik));
	}
}
