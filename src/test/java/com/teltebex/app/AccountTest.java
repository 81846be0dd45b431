/*
 * Each test stores a true firstrun flag and builds a fresh ZacetniActivity. It then fills the
 * shown sub-screen's fields and clicks. settle() drains the background tasks and main looper, so
 * the stub's replies, dialogs and started activities can be checked. known() creates an account
 * directly through WebServiceCvetko, so the log-in and reset tests have a customer to find.
 */
package com.teltebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.android.Facebook;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/**
 * Register, log in, forgotten password and Facebook log-in from ZacetniActivity's buttons against
 * the web service stub, and their error paths.
 */
public class AccountTest extends AppTest {

	private Application app;
	private ZacetniActivity start;

	@Before
	public void openStart() {
		app = RuntimeEnvironment.getApplication();
		// Written before the activity is built, so the flag is already stored when setup() runs
		// its creation.
		app.getSharedPreferences("app.TelteBex", 0).edit().putBoolean("firstrun", true).commit();
		start = Robolectric.buildActivity(ZacetniActivity.class).setup().get();
	}

	@Test
	public void registerLandsOnMainWithTheUserStored() {
		start.findViewById(R.id.registracijabtn).performClick();
		settle();
		View cancel = start.findViewById(R.id.preklici);
		// Asks the form to scroll Cancel fully into view. The assertion then checks that its whole
		// height is visible, i.e. the form can reach it.
		cancel.requestRectangleOnScreen(new Rect(0, 0, cancel.getWidth(), cancel.getHeight()), true);
		settle();
		Rect shown = new Rect();
		assertTrue(cancel.getGlobalVisibleRect(shown) && shown.height() == cancel.getHeight()); // Cancel can be reached
		register("ana@example.com", "ana@example.com", "geslo1");
		assertLandsOnMain("ana@example.com", "0");
	}

	@Test
	public void registeredUserIsRefreshedFromTheServer() {
		start.findViewById(R.id.registracijabtn).performClick();
		register("ana@example.com", "ana@example.com", "geslo1");
		// The shop is linked on the server after the user is stored locally, so MainActivity lists
		// it only if it fetches the user anew.
		new WebServiceCvetko(app).addProdajalecKupcu(new DatabaseHandler(app).getUporabnik(), new Ponudnik(1));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		settle();
		assertEquals(1, ((ListView) main.findViewById(R.id.seznamPonudnikov)).getCount());
	}

	@Test
	public void registerRefusesDifferentEmailsAShortPasswordAndATakenEmail() {
		start.findViewById(R.id.registracijabtn).performClick();
		register("ana@example.com", "ana@example.org", "geslo1");
		assertError(R.string.emailaseneujemata);
		register("ana@example.com", "ana@example.com", "abc");
		assertError(R.string.minimalnadolzinagesla);
		// The taken-address case needs the account created first.
		known("bor@example.com");
		register("bor@example.com", "bor@example.com", "geslo1");
		assertError(R.string.zeuporabljenemail);
	}

	@Test
	public void logInLandsOnMainWithTheUserStored() {
		known("ana@example.com");
		start.findViewById(R.id.prijavabtn).performClick();
		logIn("ana@example.com", "geslo1");
		assertLandsOnMain("ana@example.com", "0");
	}

	@Test
	public void logInRefusesABadEmailAndAWrongPasswordAndSuggestsTheEmailsTried() {
		known("ana@example.com");
		start.findViewById(R.id.prijavabtn).performClick();
		// No @ sign, so the format check refuses it before any password is tried.
		logIn("ana.example.com", "geslo1");
		assertError(R.string.vnesiteveljavenemail);
		logIn("ana@example.com", "geslo2");
		assertError(R.string.prislojedonapakeprijava);
		// A wrong password leaves the start screen open.
		assertFalse(start.isFinishing());
		start.findViewById(R.id.preklici).performClick();
		start.findViewById(R.id.prijavabtn).performClick();
		ListAdapter suggested = ((AutoCompleteTextView) start.findViewById(R.id.emailinput)).getAdapter();
		// Two suggestions after two attempts, with the correct address at index 1.
		assertEquals(2, suggested.getCount());
		assertEquals("ana@example.com", suggested.getItem(1));
	}

	@Test
	public void forgottenPasswordConfirmsTheAddressAndRefusesABadOne() {
		known("ana@example.com");
		start.findViewById(R.id.prijavabtn).performClick();
		start.findViewById(R.id.pozabiligeslotxt).performClick();
		reset("ana.example.com");
		assertError(R.string.vnesiteveljavenemail);
		reset("ana@example.com");
		// The confirmation is the string resource directly followed by the address, which
		// assertError joins with no separator.
		assertError(R.string.navodilazaspremembogesla, "ana@example.com");
		// After a successful reset, the start screen's register button is shown again.
		assertTrue(start.findViewById(R.id.registracijabtn).isShown());
	}

	@Test
	public void facebookLogInLandsOnMainWithTheUserStored() {
		Facebook.setAccount("eva@example.com", "Eva", "female");
		start.findViewById(R.id.fbbutton).performClick();
		settle();
		assertLandsOnMain("eva@example.com", "1");
	}

	@Test
	public void screensReturnToTheStartWhenTheSavedFacebookSessionHasExpired() {
		Facebook.setAccount("eva@example.com", "Eva", "female");
		start.findViewById(R.id.fbbutton).performClick();
		settle();
		new WebServiceCvetko(app).addProdajalecKupcu(new DatabaseHandler(app).getUporabnik(), new Ponudnik(1));
		// A last refresh at time 0 makes the hourly refresh due as soon as MainActivity starts.
		Globals.setLastRefresh(0, app);
		Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup();
		settle(); // the hourly refresh brings the shop
		List<ActivityController<? extends Activity>> left = Arrays.asList(
				Robolectric.buildActivity(IskanjeActivity.class).setup(),
				Robolectric.buildActivity(KarticePagerActivity.class,
						new Intent(app, KarticePagerActivity.class).putExtra("id_ponudnik", 1)).setup());
		settle();
		// An expiry in the past makes the saved Facebook session invalid.
		app.getSharedPreferences("facebook-session", 0).edit().putLong("expires_in", System.currentTimeMillis() - 1).commit();
		Globals.prijavljen = false; // a new process
		Globals.uporabnik = null;
		for (ActivityController<? extends Activity> c : left) {
			// Bringing each screen back to the foreground must start ZacetniActivity and finish
			// the screen.
			c.pause().stop().restart().resume();
			assertEquals(ZacetniActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
			assertTrue(c.get().isFinishing());
		}
	}

	/** A customer the server already knows, registered as the app registers, with password geslo1. */
	private void known(String email) {
		// Goes through the service with a fresh Uporabnik, not through the form.
		new WebServiceCvetko(app).registracija(new Uporabnik(app), email, "geslo1", "geslo1");
	}

	private void register(String email, String email2, String password) {
		type(R.id.emailinput, email);
		type(R.id.email2input, email2);
		type(R.id.gesloinput, password);
		type(R.id.geslo2input, password);
		start.findViewById(R.id.registriraj).performClick();
		settle();
	}

	private void logIn(String email, String password) {
		type(R.id.emailinput, email);
		type(R.id.gesloinput, password);
		start.findViewById(R.id.prijava).performClick();
		settle();
	}

	private void reset(String email) {
		type(R.id.emailinput3, email);
		start.findViewById(R.id.resetpassbtn).performClick();
		settle();
	}

	/** Types into the field of the sub-screen now shown. */
	private void type(int id, String text) {
		((EditText) start.findViewById(id)).setText(text);
	}

	/**
	 * after holds text expected right after the resource string, with no separator. The dialog is
	 * dismissed so it does not stay over the screen for the next step.
	 */
	private void assertError(int message, String... after) {
		String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertEquals(app.getString(message) + String.join("", after), shown);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	/**
	 * fb is the stored user's Facebook flag as a string, "1" or "0".
	 */
	private void assertLandsOnMain(String email, String fb) {
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());
		Uporabnik stored = new DatabaseHandler(app).getUporabnik();
		assertEquals(email, stored.getEmail());
		assertEquals(fb, stored.getFb());
		// The started MainActivity is also built and settled, so a failure in its start-up fails
		// the test.
		Robolectric.buildActivity(MainActivity.class, next).setup();
		settle();
	}
}
