/*
 * Robolectric tests of the user's shop list in MainActivity, removing a shop, the nearby search in
 * IskanjeActivity with its pages, failures and offline panel, adding a shop from a search row or
 * the detail screen, the distance sort and the database round trip. login registers EMAIL on the
 * server from AppTest, attaches the given shop ids, reads the user back and stores the user and
 * the shops locally. onServer and inDatabase read the two stores, so each test can check that an
 * action reached both. locate feeds a location through the LocationManager shadow, and search
 * opens the search screen from MainActivity. settle() follows every step that starts background
 * work.
 */
package com.teltebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** My cards, removing a shop, the nearby search, adding a shop, the shop detail. */
public class ShopTest extends AppTest {

	/**
	 * Shared by login and onServer, so onServer reads the same account that login created.
	 */
	private static final String EMAIL = "ana@example.com", GESLO = "geslo123";

	private Globals app() {
		return (Globals) RuntimeEnvironment.getApplication();
	}

	/** Registers on the server holding these shops, then stores the user as GetUserAsync does. */
	private Uporabnik login(int... shops) {
		WebServiceCvetko ws = new WebServiceCvetko(app());
		// The same password is passed twice, as the password and its repetition.
		Uporabnik u = ws.registracija(new Uporabnik(app()), EMAIL, GESLO, GESLO);
		for (int id : shops)
			ws.addProdajalecKupcu(u, new Ponudnik(id));
		// Read back by login, so the returned user carries the shops the server attached.
		u = ws.getUserDataByLogin(EMAIL, GESLO);
		DatabaseHandler dh = new DatabaseHandler(app());
		dh.adduporabnik(u);
		for (Ponudnik p : u.getPonudniki())
			dh.addPonudnik(p);
		dh.close();
		// Stamping the refresh time as now keeps MainActivity from refreshing at once; the first
		// test backdates it by two hours to force one.
		Globals.setLastRefresh(System.currentTimeMillis(), app());
		return u;
	}

	/** The shops the server holds for the user. */
	private ArrayList<Ponudnik> onServer() {
		// Logs in afresh on each call, so it shows the server's state at that moment.
		return new WebServiceCvetko(app()).getUserDataByLogin(EMAIL, GESLO).getPonudniki();
	}

	private ArrayList<Ponudnik> inDatabase() {
		return new DatabaseHandler(app()).getUporabnik().getPonudniki();
	}

	private void locate(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// The fix is simulated on the network provider, and settle() lets the listeners that
		// receive it run.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		settle();
	}


	/** MainActivity's footer search button, then the search screen it starts, with its first page. */
	private IskanjeActivity search(MainActivity main) {
		// This footer button on MainActivity starts the search screen, which is built from the
		// intent it started.
		main.findViewById(R.id.dodajKarticobtn).performClick();
		IskanjeActivity s = Robolectric.buildActivity(IskanjeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		settle();
		return s;
	}

	private View row(ListView list, int position) {
		// With a null convertView each call inflates a new row, so it reflects the adapter's data
		// at that moment.
		return list.getAdapter().getView(position, null, list);
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void myCardsListNearestFirstWithProgressAfterTheHourlyRefresh() {
		Uporabnik u = login(1, 12, 9);
		// The stamp is added on the server only; the local data gains it through the refresh.
		new WebServiceCvetko(app()).stemplaj("1#102#1#t1#Kavarna Lipa#6#6", String.valueOf((int) u.getId()));
		// Two hours back is past the hourly limit, so MainActivity refreshes from the server.
		Globals.setLastRefresh(System.currentTimeMillis() - 2 * 3600 * 1000, app());
		locate(46.246, 15.248); // at Fitnes Forma
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		settle(); // the refresh draws the server's count
		Bitmap info = ((BitmapDrawable) ((ImageView) c.get().findViewById(R.id.iikonica)).getDrawable()).getBitmap();
		assertNotEquals(((ColorDrawable) c.get().findViewById(R.id.header).getBackground()).getColor(),
				info.getPixel(info.getWidth() / 2, info.getHeight() / 2)); // the info icon shows on the header
		ListView list = c.get().findViewById(R.id.seznamPonudnikov);
		// Ordered by distance from the simulated location, nearest first.
		assertEquals(3, list.getCount());
		String[] names = new String[3];
		for (int i = 0; i < 3; i++)
			names[i] = text(row(list, i), R.id.mojponudniknazivtext);
		assertEquals(Arrays.asList("Fitnes Forma", "Kavarna Lipa", "Avtopralnica Pena"), Arrays.asList(names));
		// The first child of row 1's actions container holds one view per card.
		ViewGroup cards = (ViewGroup) ((ViewGroup) row(list, 1).findViewById(R.id.mojponudnikakcije)).getChildAt(0);
		// Each card shows progress as stamps/target; a full card (6/6) shows hitdarilo_small, one
		// in progress shows hit_small.
		assertCard("0/9", R.drawable.hit_small, (ViewGroup) cards.getChildAt(0));
		assertCard("6/6", R.drawable.hitdarilo_small, (ViewGroup) cards.getChildAt(1));
		// The pager screen is built from the intent MainActivity started for the clicked row.
		list.performItemClick(row(list, 1), 1, 0);
		Intent pager = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(1, pager.getIntExtra("id_ponudnik", 0));
		KarticePagerActivity pagerScreen = Robolectric.buildActivity(KarticePagerActivity.class, pager).setup().get();
		assertEquals(1, ((ViewPager) pagerScreen.findViewById(R.id.karticepager)).getCurrentItem());
	}

	/**
	 * Child 0 of a card is its progress text and child 1 is its icon.
	 */
	private void assertCard(String progress, int icon, ViewGroup card) {
		assertEquals(progress, ((TextView) card.getChildAt(0)).getText().toString());
		assertEquals(icon, shadowOf(((ImageView) card.getChildAt(1)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void longPressAndConfirmRemovesTheShop() {
		login(1, 12);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.seznamPonudnikov);
		Ponudnik first = (Ponudnik) list.getItemAtPosition(0);
		// The long-click listener is called directly with the row built for position 0, and the
		// confirm dialog's positive button is then clicked.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The removed shop must be gone from the list, the database and the server, and one shop
		// must remain on the server.
		assertEquals(1, list.getCount());
		assertFalse(list.getItemAtPosition(0).equals(first));
		assertFalse(inDatabase().contains(first));
		assertFalse(onServer().contains(first));
		assertEquals(1, onServer().size());
	}

	@Test
	public void searchListsNearestShopsWithOffersAndDistanceThenTheNextPage() {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		locate(46.23, 15.26);
		ListView list = search(main).findViewById(R.id.iskanjePonudnikovListView);
		assertEquals(10 + 1, list.getCount()); // a page and the loading row
		View first = row(list, 0);
		assertEquals("Kavarna Lipa", text(first, R.id.ponudniknaziv));
		// The distance is shown with two decimals and a km suffix.
		assertEquals("0.19km", text(first, R.id.oddaljenost));
		ViewGroup offers = first.findViewById(R.id.seznamakcij);
		// The text before the bar in the offer's description follows "Kupi: " and the text after
		// it follows "Prejmi: "; this row's offer shows "9 kav" and "10. kavo".
		assertEquals("Kupi: 9 kav, Prejmi: 10. kavo", ((TextView) offers.getChildAt(0)).getText().toString());
		assertEquals("- Žig za vsak kos torte", ((TextView) offers.getChildAt(1)).getText().toString());
		// Selecting the loading row loads the next page; the second selection asks again, finds no
		// more shops and drops the loading row.
		list.setSelection(list.getCount() - 1);
		settle();
		list.setSelection(list.getCount() - 1);
		settle();
		assertEquals(12, list.getCount()); // page 2 held the last two; no loading row any more
		// Globals.najdeniPonudniki backs the search rows, so a new row built after this edit shows
		// the changed description.
		Globals.najdeniPonudniki.get(0).getKartice().get(0).opis = "9 kav|"; // nothing after the bar
		offers = row(list, 0).findViewById(R.id.seznamakcij);
		assertEquals("Kupi: 9 kav, Prejmi: ", ((TextView) offers.getChildAt(0)).getText().toString());
	}

	@Test
	public void searchKeepsTheListItShowsWhenARefreshFails() {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		locate(46.23, 15.26);
		IskanjeActivity s = search(main);
		app().WEBSERVICE_URL = server.baseUrl() + "/nothing/"; // the service answers no more
		// On the search screen this id triggers a refresh, which now fails and shows the error
		// dialog.
		s.findViewById(R.id.dodajKarticobtn).performClick();
		settle();
		assertEquals(app().getString(R.string.prislojedonapake), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ListView list = s.findViewById(R.id.iskanjePonudnikovListView);
		// The rows loaded before the failure are still there: clicking the first one opens the
		// detail screen and sets tempPonudnik.
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals(PonudnikDetailActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Kavarna Lipa", app().tempPonudnik.getIme());
	}

	@Test
	public void searchOfflineShowsThePanelAndATapRetries() {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		online(false);
		IskanjeActivity s = search(main);
		View panel = s.findViewById(R.id.noconnection);
		ListView list = s.findViewById(R.id.iskanjePonudnikovListView);
		// While offline the panel replaces the list; a tap on it after going online loads the
		// first page.
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.INVISIBLE, list.getVisibility());
		online(true);
		panel.performClick();
		settle();
		assertEquals(View.INVISIBLE, panel.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(10 + 1, list.getCount());
	}

	@Test
	public void searchRowCheckBoxAddsTheShop() {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		locate(46.23, 15.26);
		ListView list = search(main).findViewById(R.id.iskanjePonudnikovListView);
		CheckBox box = row(list, 0).findViewById(R.id.dodajkarticochkbx);
		assertEquals(View.VISIBLE, box.getVisibility());
		box.performClick();
		settle();
		// After the add the box is hidden, and a freshly built row for the same shop hides it too.
		assertEquals(View.INVISIBLE, box.getVisibility());
		Ponudnik kavarna = new Ponudnik(1);
		assertTrue(Globals.uporabnik.getPonudniki().contains(kavarna));
		assertTrue(inDatabase().contains(kavarna));
		assertTrue(onServer().contains(kavarna));
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.dodajkarticochkbx).getVisibility());
	}

	@Test
	public void shopDetailShowsTheShopAndItsCheckBoxAddsAndRemoves() throws Exception {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		locate(46.23, 15.26);
		IskanjeActivity s = search(main);
		ListView list = s.findViewById(R.id.iskanjePonudnikovListView);
		list.performItemClick(row(list, 0), 0, 0);
		PonudnikDetailActivity d = Robolectric.buildActivity(PonudnikDetailActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
		ImageView logo = d.findViewById(R.id.logo);
		Bitmap downloaded = null;
		// Waits up to 500 rounds of 10 ms for the logo to be in the cache and for the ImageView to
		// show that same bitmap.
		for (int i = 0; i < 500 && (downloaded == null || ((BitmapDrawable) logo.getDrawable()).getBitmap() != downloaded); i++) {
			Thread.sleep(10); // BitmapManager's pool fetches the logo from the server
			settle();
			downloaded = Globals.bm.getBitmapFromCache(server.baseUrl() + "/logo/placeholder.png");
		}
		assertSame(downloaded, ((BitmapDrawable) logo.getDrawable()).getBitmap());
		View v = d.getWindow().getDecorView();
		assertEquals("Kavarna Lipa", text(v, R.id.naziv));
		// The address is three lines: street, post code with town, country.
		assertEquals("Prešernova ulica 8\n3000 Celje\nSlovenija", text(v, R.id.naslovzemailom));
		ViewGroup offers = d.findViewById(R.id.akcije).findViewById(R.id.content);
		assertEquals("Kupi: 9 kav, Prejmi: 10. kavo", ((TextView) ((ViewGroup) offers.getChildAt(0)).getChildAt(1)).getText().toString());
		assertEquals("+386 3 555 01 01", text(v, R.id.telefon));
		assertEquals("info@kavarna-lipa.example", text(v, R.id.email));
		assertEquals("https://kavarna-lipa.example", text(v, R.id.www));
		assertEquals("https://www.facebook.com/kavarna-lipa.example", text(v, R.id.fbstran));
		assertEquals("Kavarna v starem mestnem jedru.", text(v, R.id.contenttxt));
		ViewGroup hours = d.findViewById(R.id.delovnicas).findViewById(R.id.content);
		assertEquals(7, hours.getChildCount());
		// DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, so (d + 5) % 7 maps Monday (2) to 0 and
		// Sunday (1) to 6, the row order used for the "dan" strings.
		int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
		for (int i = 0; i < 7; i++) {
			TextView day = hours.getChildAt(i).findViewById(R.id.dan);
			assertEquals(d.getString(d.getResources().getIdentifier("dan" + i, "string", d.getPackageName())) + ":", day.getText().toString());
			// Only today's row is drawn in nasamodra; the others are black.
			assertEquals(d.getResources().getColor(i == today ? R.color.nasamodra : R.color.black), day.getCurrentTextColor());
		}
		assertEquals("09:00 - 13:00", text(hours.getChildAt(6), R.id.ura));
		CheckBox box = d.findViewById(R.id.checkBox1);
		// Each click toggles the shop: the label switches between add and remove, and the database
		// and the server follow.
		box.performClick();
		settle();
		assertEquals(d.getString(R.string.odstranikarticenaseznamchkbx), box.getText().toString());
		assertTrue(inDatabase().contains(new Ponudnik(1)));
		assertTrue(onServer().contains(new Ponudnik(1)));
		box.performClick();
		settle();
		assertEquals(d.getString(R.string.dodajkarticenaseznamchkbx), box.getText().toString());
		assertFalse(inDatabase().contains(new Ponudnik(1)));
		assertFalse(onServer().contains(new Ponudnik(1)));
	}

	@Test
	public void distanceSortPutsTheNearestFirst() {
		// The position is set directly in Globals, with no location fix.
		Globals.latitude = 46.23;
		Globals.longitude = 15.26;
		ArrayList<Ponudnik> shops = new ArrayList<Ponudnik>();
		// Offsets in latitude from that position; sorting gives ids 1, 3, 0, 2 for offsets 0.01,
		// 0.02, 0.03, 0.04.
		double[] away = { 0.03, 0.01, 0.04, 0.02 };
		for (int i = 0; i < away.length; i++)
			shops.add(new Ponudnik(i, "", new ArrayList<Kartica>(), 46.23 + away[i], 15.26, ""));
		ArrayList<Ponudnik> sorted = Globals.sortPonudniki(shops);
		// The list is sorted in place and the same object is returned.
		assertSame(shops, sorted);
		assertEquals(Arrays.asList(new Ponudnik(1), new Ponudnik(3), new Ponudnik(0), new Ponudnik(2)), sorted);
	}

	@Test
	public void endlessListAsksThePageAfterTheLoadedOnesUntilOneIsEmpty() {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = search(main).findViewById(R.id.iskanjePonudnikovListView);
		EndlessAdapter endless = (EndlessAdapter) list.getAdapter();
		@SuppressWarnings("unchecked")
		ArrayAdapter<Ponudnik> shops = (ArrayAdapter<Ponudnik>) endless.getWrappedAdapter();
		for (int i = 0; i < 10; i++) // twenty shops shown: the next page is 3
			shops.add(shops.getItem(i));
		// Called on the test thread; false means the requested page came back empty.
		assertFalse(endless.cacheInBackground()); // page 3 is empty: the list ends
		assertEquals(3, IskanjeActivity.lastpage);
	}

	@Test
	public void databaseGivesBackAShopWithItsCardsAndOpeningHours() {
		Ponudnik shop = new WebServiceCvetko(app()).getPonudniki(46.23, 15.26, 1).get(0);
		// A nonzero stamp count on the second card checks that progress survives storage.
		shop.getKartice().get(1).setStanje(4);
		DatabaseHandler dh = new DatabaseHandler(app());
		dh.addPonudnik(shop);
		assertEquals(describe(shop), describe(dh.getPonudnik(shop.getId())));
		// getAllPonudniki is checked at index 0 because this is the only shop stored in the test.
		assertEquals(describe(shop), describe(dh.getAllPonudniki().get(0)));
	}

	private String describe(Ponudnik p) {
		// One pipe-joined line of shop fields, then a line per card and a line per opening-hours
		// day, so any lost field changes the string.
		StringBuilder b = new StringBuilder(p.getId() + "|" + p.getIme() + "|" + p.getLatitude() + "|" + p.getLongitude()
				+ "|" + p.getLogotip() + "|" + p.getNaslov() + "|" + p.getOpis() + "|" + p.getWww() + "|" + p.getEmail()
				+ "|" + p.getTelefon() + "|" + p.getFbstran());
		for (Kartica k : p.getKartice())
			b.append("\n" + k.getId() + "|" + k.getOpis() + "|" + k.getStanje() + "/" + k.getCilj() + "|" + k.getIdPonudnik()
					+ "|" + k.getNagrada() + "|" + k.getVeljaDo());
		for (OdpiralniCas.Dan dan : p.getOdpiralniCasi().getDnevi())
			b.append("\n" + dan.getCas());
		return b.toString();
	}
}
