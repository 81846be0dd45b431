/*
 * Each test registers a user on the stub, has codes stamped there and stores the user locally with
 * login(). It then drives the pager, the scanner, the redeem screen or the older flipper, and
 * reads back what is shown. Views are inspected by walking the hierarchy: text() joins visible
 * TextViews, and cards() classifies stamp images by their centre pixel. scan() feeds a generated
 * QR frame into CameraTestActivity's preview callback. reconnect() replays the connectivity
 * broadcast on which offline stamps are confirmed.
 */
package com.teltebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.android.Facebook;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The cards pager, stamping, redeeming, offline stamps and the older card flipper,
 * and the rules they rest on. Native graphics, so the stamps' pixels tell blue from grey.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardTest extends AppTest {

	// shop#offer#reusable (1) or one-time (0)#transaction#shop name#goal#stamps
	static final String LIPA = "1#101#1#T1#Kavarna Lipa#9#3";
	/**
	 * Goal 3 and one stamp per scan, so four scans overfill a card.
	 */
	static final String KNJIGARNA = "4#403#1#T9#Knjigarna Pod lipo#3#1";
	/**
	 * The third field is 0, so the code is one-time and a second scan is refused.
	 */
	static final String ONE_TIME = "3#301#0#T7#Cvetličarna Marjetica#10#1";

	Globals app;

	@Before
	public void app() {
		app = (Globals) RuntimeEnvironment.getApplication();
	}

	/** Registers, has the codes stamped, logs in, and keeps the user as GetUserAsync does. */
	private Uporabnik login(String... codes) {
		// Each code is stamped on the server under the new user's id, cast to an integer string.
		// The user fetched afterwards therefore already holds those shops and counts.
		WebServiceCvetko ws = new WebServiceCvetko(app);
		Uporabnik u = ws.registracija(new Uporabnik(app), "ana@example.com", "geslo123", "geslo123");
		for (String code : codes)
			assertNotNull(ws.stemplaj(code, "" + (int) u.getId()));
		u = ws.getUserDataByLogin("ana@example.com", "geslo123");
		u.setPonudniki(Globals.sortPonudniki(u.getPonudniki()));
		Globals.uporabnik = u;
		DatabaseHandler dh = new DatabaseHandler(app);
		// Local tables are emptied before the user and each shop are written, so no rows from
		// registration remain.
		dh.removeAll();
		dh.adduporabnik(u);
		for (Ponudnik p : u.getPonudniki())
			dh.addPonudnik(p);
		dh.close();
		return u;
	}


	/** The connection comes back: the system's broadcast, to whoever the manifest names. */
	private int reconnect() {
		online(true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
		// Notifications posted so far; tests expect exactly one after offline stamps are
		// confirmed.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// Fails unless the intent the app built targets the expected activity.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return a;
	}

	private KarticePagerActivity pager(int shop) {
		return start(KarticePagerActivity.class, new Intent(app, KarticePagerActivity.class).putExtra("id_ponudnik", shop));
	}

	/** The page the pager shows. */
	private static View page(KarticePagerActivity a) {
		int at = ((ViewPager) a.findViewById(R.id.karticepager)).getCurrentItem();
		// A FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so the
		// current page's fragment is found by that tag.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.karticepager + ":" + at).getView();
	}

	/** Scans the code with the CameraTestActivity that this intent starts; returns its result. */
	private Intent scan(Intent intent, String code) throws Exception {
		CameraTestActivity camera = Robolectric.buildActivity(CameraTestActivity.class, intent).setup().get();
		Camera.Size size = camera.camera.getParameters().getPreviewSize();
		// The code is square, size.height pixels a side, and sits in the frame's top-left corner.
		// E.g. a preview 640 wide and 480 high gives a 460800-byte buffer, and a dark pixel at (x,
		// y) goes to index y*640+x.
		BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.height, size.height);
		byte[] nv21 = new byte[size.width * size.height * 3 / 2]; // luminance plane, then chroma
		// Only dark pixels are written, as 0, so everything else stays 255.
		Arrays.fill(nv21, (byte) 255);
		for (int y = 0; y < qr.getHeight(); y++)
			for (int x = 0; x < qr.getWidth(); x++)
				if (qr.get(x, y))
					nv21[y * size.width + x] = 0;
		// Runs onPreviewFrame as a real camera frame would; a decoded code finishes the activity
		// within that call.
		shadowOf(camera.camera).invokePreviewCallback(nv21);
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		return shadowOf(camera).getResultIntent();
	}

	/**
	 * Depth-first with each parent before its children, so results follow layout order.
	 */
	private static <T extends View> List<T> all(View v, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(v))
			found.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				found.addAll(all(((ViewGroup) v).getChildAt(i), type));
		return found;
	}

	/** The visible texts, one a line. */
	private static String text(View v) {
		StringBuilder sb = new StringBuilder();
		// isShown also checks ancestors, so text inside hidden containers is left out.
		for (TextView t : all(v, TextView.class))
			if (t.isShown())
				sb.append(t.getText()).append('\n');
		return sb.toString();
	}

	private static String shownDialog() {
		return text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
	}

	/** Per card: "blue/grey" stamps, "+" when its redeem button shows. */
	private static String cards(View page) {
		StringBuilder sb = new StringBuilder();
		for (TableLayout grid : all(page, TableLayout.class)) {
			int blue = 0, grey = 0;
			for (ImageView stamp : all(grid, ImageView.class)) {
				Bitmap b = ((BitmapDrawable) stamp.getDrawable()).getBitmap();
				// Only the centre pixel is sampled. It counts as blue when its blue channel
				// exceeds red by more than 60: (40, 90, 200) is blue, (150, 150, 150) is grey.
				int px = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
				if (Color.blue(px) > Color.red(px) + 60)
					blue++;
				else
					grey++;
			}
			// E.g. a goal-9 card holding 3 stamps gives "3/6".
			sb.append(' ').append(blue).append('/').append(grey);
			// The button is looked up in the grid's parent, so it belongs to this card.
			if (((View) grid.getParent()).findViewById(R.id.vnovcibtn).isShown())
				sb.append('+');
		}
		return sb.toString().trim();
	}

	private static View redeemButton(View page) {
		for (View b : all(page, android.widget.Button.class))
			if (b.getId() == R.id.vnovcibtn && b.isShown())
				return b;
		return null;
	}

	@Test
	public void pagerShowsAPagePerShopOpenedOnTheOneAskedFor() {
		Uporabnik u = login(LIPA, KNJIGARNA);
		Kartica soon = u.getPonudniki().get(u.getPonudniki().indexOf(new Ponudnik(4))).getKartica(403);
		// End date in the /Date(ms)/ form, three days ahead, which the page is expected to mark in
		// red.
		soon.veljaDo = "/Date(" + (System.currentTimeMillis() + 3 * 24 * 3600 * 1000L) + ")/";
		ActivityController<KarticePagerActivity> c = Robolectric.buildActivity(KarticePagerActivity.class,
				new Intent(app, KarticePagerActivity.class).putExtra("id_ponudnik", 4)).setup();
		settle();
		KarticePagerActivity a = c.get();

		assertEquals(2, ((ViewPager) a.findViewById(R.id.karticepager)).getAdapter().getCount());
		View page = page(a);
		String text = text(page);
		assertTrue(text, text.startsWith("Knjigarna Pod lipo\nKupi: 4 knjige\nPrejmi: 5. knjigo\n"));
		assertTrue(text, text.contains("Žig za vsak obisk literarnega večera\n" + app.getString(R.string.veljado) + ": "));
		assertTrue(text, text.contains("T: +386 3 555 01 04\nE: info@knjigarna-podlipo.example\n"
				+ "W: https://knjigarna-podlipo.example\nFB: https://www.facebook.com/knjigarna-podlipo.example\n"
				+ "Knjige, revije in literarni večeri.\n"));
		assertTrue(text, text.contains("Mon:\n09:00 - 19:00\n"));
		assertTrue(text, text.contains("Sat:\n09:00 - 13:00\n"));
		// Three grids on this page; the last is goal 3 with one stamp, so it reads 1/2.
		assertEquals("0/4 0/12 1/2", cards(page));
		List<Boolean> red = new ArrayList<Boolean>();
		for (TextView t : all(page, TextView.class))
			if (t.getId() == R.id.veljado)
				red.add(t.getCurrentTextColor() == Color.RED);
		assertEquals(Arrays.asList(false, false, true), red); // offer 403 ends in three days

		((ViewPager) a.findViewById(R.id.karticepager)).setCurrentItem(0, false);
		RuntimeEnvironment.setQualifiers("+land"); // the phone is turned
		// Whether the activity handles the turn or is rebuilt, the shown page must stay on Kavarna
		// Lipa.
		c.configurationChange();
		assertTrue(text(page(c.get())).startsWith("Kavarna Lipa\n"));
		assertEquals("3/6 0/6", cards(page(c.get())));
		c.recreate(); // the system builds the screen again, its pages through their empty constructor
		settle();
		assertTrue(text(page(c.get())).startsWith("Kavarna Lipa\n"));
		assertEquals("3/6 0/6", cards(page(c.get())));
	}

	@Test
	public void pagerShowsTheDefaultLogoForALogoThatIsNoImage() throws Exception {
		login(LIPA).getPonudniki().get(0).setLogotip(System.getProperty("teltebex.config")); // a JSON file
		ImageView logo = all(page(pager(1)), ImageView.class).get(0);
		// Polls up to 500 times, 10 ms apart (about five seconds), until the logo has a drawable.
		for (int i = 0; i < 500 && logo.getDrawable() == null; i++) {
			Thread.sleep(10); // BitmapManager's pool fetches the logo
			settle();
		}
		Bitmap shown = ((BitmapDrawable) logo.getDrawable()).getBitmap();
		assertTrue(shown.sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.privzeto)));
	}

	@Test
	public void stampScansTheShopsCodeAndOpensItsCardWithTheNewCount() throws Exception {
		login(LIPA);
		KarticePagerActivity lipa = pager(1);
		lipa.findViewById(R.id.stemplajbtn).performClick();
		IntentForResult scanner = shadowOf(lipa).getNextStartedActivityForResult();
		// Request code 0 is the one other tests pass straight to onActivityResult.
		assertEquals(0, scanner.requestCode);
		// The Knjigarna code is scanned from the Lipa page, so the result opens the other shop's
		// pager.
		shadowOf(lipa).receiveResult(scanner.intent, Activity.RESULT_OK, scan(scanner.intent, KNJIGARNA));
		settle();

		KarticePagerActivity knjigarna = start(KarticePagerActivity.class, shadowOf(lipa).getNextStartedActivity());
		assertTrue(text(page(knjigarna)).startsWith("Knjigarna Pod lipo\n"));
		assertEquals("0/4 0/12 1/2", cards(page(knjigarna)));
		assertTrue(Globals.uporabnik.getPonudniki().contains(new Ponudnik(4)));
		// The new stamp is written to the local database as well.
		assertEquals(1, new DatabaseHandler(app).getKartica(403).getStanje());
	}

	@Test
	public void stampOfflineOrWithAnInvalidCodeShowsWhy() {
		login(LIPA);
		KarticePagerActivity a = pager(1);
		online(false);
		a.findViewById(R.id.stemplajbtn).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		// Offline, no scanner starts; only the dialog text and its OK button are shown.
		assertEquals(app.getString(R.string.potrebnainternetnapovezava) + "\nOK\n", shownDialog());

		online(true);
		for (String invalid : new String[] {"2#202#1#T5#Pekarna Zrno#5#1", "not a stamp"}) { // expired offer, no code
			// Cleared so shownDialog reads this round's dialog and not the previous one.
			ShadowDialog.reset();
			shadowOf(a).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("scanData", invalid));
			settle();
			assertNull(shadowOf(a).getNextStartedActivity());
			assertEquals(app.getString(R.string.neveljavnaqr) + "\nOK\n", shownDialog());
		}
	}

	@Test
	public void oneTimeCodeIsRefusedTheSecondTime() {
		Uporabnik u = login(LIPA);
		KarticePagerActivity a = pager(1);
		shadowOf(a).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("scanData", ONE_TIME));
		settle();
		// The first scan opens the next screen with stevilotock 1.
		assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("stevilotock", -1));
		shadowOf(a).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("scanData", ONE_TIME));
		settle();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(app.getString(R.string.neveljavnaqr) + "\nOK\n", shownDialog());

		// offline, the stored hits refuse it too
		online(false);
		WebServiceCvetko ws = new WebServiceCvetko(app);
		assertNotNull(ws.stemplajOffline(ONE_TIME, "" + (int) u.getId()));
		// null marks the refusal.
		assertNull(ws.stemplajOffline(ONE_TIME, "" + (int) u.getId()));
	}

	@Test
	public void stampsSpreadOverCardsWhenTheCountPassesTheGoal() {
		login(KNJIGARNA, KNJIGARNA, KNJIGARNA, KNJIGARNA); // goal 3
		// Four stamps at goal 3 fill one card, 3/0 with its redeem button, and leave 1 on a new
		// card.
		assertEquals("0/4 0/12 3/0+ 1/2", cards(page(pager(4))));
	}

	@Test
	public void redeemAFullCard() {
		login(LIPA, KNJIGARNA, KNJIGARNA, KNJIGARNA);
		ActivityController<KarticePagerActivity> pager = Robolectric.buildActivity(KarticePagerActivity.class,
				new Intent(app, KarticePagerActivity.class).putExtra("id_ponudnik", 4)).setup();
		settle();
		// Opens the redeem screen for the full card. The pager then goes to the background with
		// its state saved, as when the user leaves it.
		redeemButton(page(pager.get())).performClick();
		Intent redeem = shadowOf(pager.get()).getNextStartedActivity();
		pager.pause().saveInstanceState(new Bundle()).stop(); // the pager in the background

		VnovciActivity v = start(VnovciActivity.class, redeem);
		assertTrue(text(v.getWindow().getDecorView()).contains("Knjigarna Pod lipo\n"
				+ app.getString(R.string.vampodarja) + "\n\"Podpisana knjiga\"\n"));
		v.findViewById(R.id.vnovcibtn).performClick();
		// Confirms the question asked before redeeming.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(v.isFinishing());

		Intent back = shadowOf(v).getNextStartedActivity();
		KarticePagerActivity after = start(KarticePagerActivity.class, back);
		int code = back.getIntExtra("kodaunovcitve", 0);
		// The redemption code is always three digits.
		assertTrue(code >= 100 && code <= 999);
		assertTrue(shownDialog().contains(app.getString(R.string.kodaunovcitve) + "\n" + code + "\n"));
		View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		TextView codeText = dialog.findViewById(R.id.kodaunovcitve);
		Bitmap shot = Bitmap.createBitmap(dialog.getWidth(), dialog.getHeight(), Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.WHITE); // the screen behind the dialog
		dialog.draw(new Canvas(shot));
		int[] at = new int[2];
		codeText.getLocationInWindow(at);
		// Sampled two pixels left of the code's text, where only the panel is drawn.
		int panel = shot.getPixel(at[0] - 2, at[1] + codeText.getHeight() / 2);
		// Luminance contrast ratio (L1 + 0.05) / (L2 + 0.05). Black on white gives 1.05 / 0.05 =
		// 21, and at least 4.5 is required either way round.
		double contrast = (Color.luminance(codeText.getCurrentTextColor()) + 0.05) / (Color.luminance(panel) + 0.05);
		assertTrue("contrast " + contrast, Math.max(contrast, 1 / contrast) >= 4.5);
		// The redeemed card is gone; the offer now shows only an empty 0/3 card.
		assertEquals("0/4 0/12 0/3", cards(page(after)));

		Facebook.setAccount("ana@example.com", "Ana", "female");
		// With a Facebook account set, the code dialog's positive button leads to the post, which
		// is read as the next dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		String feed = shownDialog(); // the post Facebook would make
		assertTrue(feed, feed.startsWith("Ana " + app.getString(R.string.jebilanagrajena).replace("|podjetje|", "Knjigarna Pod lipo") + "\n"));
	}

	@Test
	public void redeemingACardThatIsNotFullIsRefused() {
		login(KNJIGARNA, KNJIGARNA, KNJIGARNA);
		KarticePagerActivity a = pager(4);
		// Kept from the first render, so the same card is offered again after it has been
		// redeemed.
		View stale = redeemButton(page(a));
		for (int i = 0; i < 2; i++) { // the page still offers the card it showed full
			stale.performClick();
			VnovciActivity v = start(VnovciActivity.class, shadowOf(a).getNextStartedActivity());
			v.findViewById(R.id.vnovcibtn).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			settle();
			// Only the first attempt redeems and opens the next screen; the second ends on the
			// invalid-code dialog.
			assertEquals(i == 0, shadowOf(v).getNextStartedActivity() != null);
		}
		assertEquals(app.getString(R.string.neveljavnaqr) + "\nOK\n", shownDialog());
	}

	@Test
	public void offlineStampIsConfirmedWhenTheConnectionComesBack() {
		Uporabnik u = login(LIPA);
		online(false);
		WebServiceCvetko ws = new WebServiceCvetko(app);
		// Index 2 is the card's new count: 3 from login plus the code's 3 gives 6.
		assertEquals(6, ws.stemplajOffline(LIPA, "" + (int) u.getId())[2]);
		assertNotNull(ws.stemplajOffline(KNJIGARNA, "" + (int) u.getId())[3]); // a shop not held yet
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // still offline
		settle();

		// Back online, one notification marks the confirmation, and the local database holds both
		// counts and the new shop.
		assertEquals(1, reconnect());
		DatabaseHandler dh = new DatabaseHandler(app);
		assertEquals(6, dh.getKartica(101).getStanje());
		assertEquals("Knjigarna Pod lipo", dh.getPonudnik(4).getIme());
		assertEquals(1, dh.getKartica(403).getStanje());
		reconnect(); // confirmed once only
		Uporabnik server = ws.getUserDataByLogin("ana@example.com", "geslo123");
		assertEquals(6, server.getPonudniki().get(0).getKartica(101).getStanje());
		assertEquals(1, server.getPonudniki().get(1).getKartica(403).getStanje());
	}

	@Test
	public void unknownUserIsIdentifiedBeforeTheirStampsAreConfirmed() {
		WebServiceCvetko ws = new WebServiceCvetko(app);
		Uporabnik known = ws.getUserDataByPhoneId(new Uporabnik(app).getId_telefon()); // the server knows this phone
		ws.stemplaj(LIPA, "" + (int) known.getId());
		DatabaseHandler dh = new DatabaseHandler(app);
		dh.adduporabnik(new Uporabnik(app)); // id -1
		online(false);
		assertNotNull(ws.stemplajOffline(LIPA, "-1"));

		assertEquals(1, reconnect());
		// The local user with id -1 takes the server's id for this phone, and the stamp is
		// confirmed under it: 3 plus 3 gives 6.
		assertEquals(known.getId(), dh.getUporabnik().getId(), 0);
		assertEquals(6, dh.getKartica(101).getStanje());
	}

	@Test
	public void olderFlipperShowsMyShopsAndStampsThroughTheScanAction() throws Exception {
		Uporabnik u = login(LIPA, KNJIGARNA);
		for (Ponudnik p : u.getPonudniki())
			app.MojiPonudnikiDodaj(p, app, 1);
		KarticeActivity k = start(KarticeActivity.class, new Intent(app, KarticeActivity.class).putExtra("id_ponudnik", 4));
		ViewFlipper flipper = (ViewFlipper) k.findViewById(R.id.karticeflipper);
		assertEquals(2, flipper.getChildCount());
		assertTrue(text(flipper.getCurrentView()).startsWith("Knjigarna Pod lipo\n"));
		assertEquals("0/4 0/12 1/2", cards(flipper.getCurrentView()));
		flipper.showNext();
		assertEquals("3/6 0/6", cards(flipper.getCurrentView()));

		k.findViewById(R.id.stemplajbtn).performClick();
		IntentForResult scanner = shadowOf(k).getNextStartedActivityForResult();
		// The older screen asks for the scanner by its public action. The app resolves that action
		// to the camera activity, which is then named explicitly so it can be built.
		assertEquals("com.google.zxing.client.android.SCAN", scanner.intent.getAction());
		String found = app.getPackageManager().resolveActivity(scanner.intent, 0).activityInfo.name;
		Intent result = scan(new Intent(scanner.intent).setClassName(app, found), LIPA);
		assertEquals(LIPA, result.getStringExtra("SCAN_RESULT"));
		shadowOf(k).receiveResult(scanner.intent, Activity.RESULT_OK, result);
		settle();
		Intent next = shadowOf(k).getNextStartedActivity();
		assertEquals(1, next.getIntExtra("id_ponudnik", 0));
		// Two Lipa codes of 3 stamps each give 6.
		assertEquals(6, next.getIntExtra("stevilotock", 0));
	}

	@Test
	public void olderFlipperShowsEveryCardWhateverItsDescriptionAndEndDate() {
		Ponudnik lipa = login(LIPA).getPonudniki().get(0);
		lipa.getKartica(101).opis = "9 kav|"; // nothing after the bar
		lipa.getKartica(101).veljaDo = "/Date(4102444800000+0100)/"; // with a time zone offset
		lipa.getKartica(102).veljaDo = ""; // no end date
		app.MojiPonudnikiDodaj(lipa, app, 1);
		KarticeActivity k = start(KarticeActivity.class, new Intent(app, KarticeActivity.class).putExtra("id_ponudnik", 1));
		View page = ((ViewFlipper) k.findViewById(R.id.karticeflipper)).getCurrentView();
		String text = text(page);
		// An empty part after the bar gives an empty Prejmi line. The date is the millisecond part
		// formatted as dd.MM.yyyy in the local time zone.
		assertTrue(text, text.startsWith("Kavarna Lipa\nKupi: 9 kav\nPrejmi: \nVelja do: "
				+ new SimpleDateFormat("dd.MM.yyyy").format(new Date(4102444800000L)) + "\n"));
		assertEquals("3/6 0/6", cards(page));
	}
}
