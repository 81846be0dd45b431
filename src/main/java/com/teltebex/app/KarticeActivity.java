/*
 * Shows the user's loyalty cards as one swipeable page per provider and applies the result of a
 * stamp or reward action passed in the launching intent. onCreate calls izpis, which loads the
 * user from DatabaseHandler, rotates the shared provider list so the requested provider comes
 * first, and rebuilds every ViewFlipper page with stamp grids, reward buttons, contact lines and
 * opening hours. A connectivity receiver, registered only between onResume and onPause, calls
 * izpis again when the connection changes, so the reward buttons follow the current online state.
 * The stamp button starts a QR scan with request code 0, and onActivityResult passes its result to
 * handleScanResult, which hands the scanned text and user id to StemplajAsync.
 */
package com.teltebex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONObject;

/**
 * The fields hold state shared by onCreate, izpis, the gesture detector and the scan callback, and
 * izpis overwrites most of them on every rebuild.
 */
public class KarticeActivity extends Activity implements OnClickListener {
	IntentFilter mNetworkStateChangedFilter;
	BroadcastReceiver mNetworkStateIntentReceiver;
	/**
	 * Static because the static handleScanResult reads the user id from it, so izpis must have run
	 * before a scan result is handled.
	 */
	static Uporabnik uporabnik;
	/**
	 * Holds the same list object as Globals.mojiPonudniki, so the rotation in izpis also reorders
	 * the shared list; a later call for the same provider finds it at index 0 and rotates by 0.
	 */
	ArrayList<Ponudnik> mojiPonudniki;
	ViewFlipper flipper;
	Bitmap sivistempl;
	Bitmap modristempl;
	Button vnovciBtn;
	Globals globals;
	int id_trenutni_ponudnik;
	/**
	 * Action code from the intent: 1 stores the new stamp count and animates the last stamp, 2
	 * stores it, plays a sound and offers the share dialog, and any other value only displays the
	 * cards.
	 */
	int akcija;
	int id_kartica;
	int stevilotock;
	boolean sprostiPlayed;
	/**
	 * Stays false while onCreate runs its own first izpis, so the receiver rebuilds only after
	 * setup has finished.
	 */
	boolean flag;
	/**
	 * Swipe limits in pixels and pixels per second, checked in MyGestureDetector.onFling.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	View.OnTouchListener gestureListener;
	private GestureDetector gestureDetector;
	Facebook facebook = new Facebook(Globals.FACEBOOK_APPID);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		flag = false;
		getWindow().getAttributes().windowAnimations = R.style.Fade;
		setContentView(R.layout.kartice);
		globals = (Globals) getApplicationContext();

		mNetworkStateChangedFilter = new IntentFilter();
		mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		mNetworkStateIntentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A rebuild clears the flipper and recreates every page, and any exception it
				// throws is dropped, so the receiver never crashes the activity.
				if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && flag) {

					try {
						izpis();
					} catch (Exception exc) {

					}

				}
			}
		};
		// An exception during the first build is swallowed, which leaves on screen whatever pages
		// were added before it.
		try {
			izpis();
		} catch (Exception exc) {

		}
		ImageView mojeKarticeBtn = (ImageView) findViewById(R.id.mojeKarticebtn);
		if (mojeKarticeBtn != null)
			mojeKarticeBtn.setOnClickListener(MainActivity.MojeKarticeListener);
		ImageView iskanjeBtn = (ImageView) findViewById(R.id.dodajKarticobtn);
		if (iskanjeBtn != null)
			iskanjeBtn.setOnClickListener(MainActivity.IskanjeListener);
		ImageButton stemplaj = (ImageButton) findViewById(R.id.stemplajbtn);
		if (stemplaj != null)
			stemplaj.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					// Scanning needs a connection because the scanned code is sent on by
					// StemplajAsync; offline, only the error message is shown.
					if (!Globals.isOnline(KarticeActivity.this)) {
						Error e = new Error();
						e.msg = getString(R.string.potrebnainternetnapovezava);
						e.show(KarticeActivity.this);
					} else {
						Intent intent = new Intent("com.google.zxing.client.android.SCAN");
						// Limiting the intent to this app's package means only a scan component
						// inside this app can answer the request.
						intent.setPackage("com.teltebex.app");
						intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
						// Request code 0 is the value handleScanResult checks before reading
						// SCAN_RESULT.
						startActivityForResult(intent, 0);
					}
				}
			});
		flag = true;

	}

	private void izpis() {
		// inicializacija

				DatabaseHandler dh = new DatabaseHandler(getApplicationContext());
			try {
				// Runs inside try so the finally block closes the database handler even when
				// building the pages fails.
				uporabnik = dh.getUporabnik();

				mojiPonudniki = Globals.mojiPonudniki;



				sivistempl = BitmapFactory.decodeResource(getResources(), R.drawable.stempl_sivi);
				modristempl = BitmapFactory.decodeResource(getResources(), R.drawable.stempl);
				TableLayout table;
				LinearLayout wrapper;
				LinearLayout header;
				LinearLayout scrollwrapp;

				// ugotovi akcijo (stemplanje, vnovcitev nagrade,..)
				Bundle extras = getIntent().getExtras();

				if (extras != null) {
					id_trenutni_ponudnik = extras.getInt("id_ponudnik");
					akcija = extras.getInt("akcija");
					id_kartica = extras.getInt("id_kartica");
					stevilotock = extras.getInt("stevilotock");
					// Removing akcija means a later rebuild of the same intent reads 0 for it
					// while other extras remain, so the card update, sound, animation and dialog
					// are not repeated.
					getIntent().removeExtra("akcija");
				}
				// premikanje listviewa na aktivno kartico
				Ponudnik temp = new Ponudnik(id_trenutni_ponudnik);
				// Rotates the shared list so the provider from the intent extras comes first and
				// becomes the first flipper child. For a list of 5 whose target is at index 3,
				// rotate by -3 gives order 3,4,0,1,2. If the provider is not in the list, the list
				// keeps its order.
				Collections.rotate(mojiPonudniki, Math.max(mojiPonudniki.indexOf(temp), 0) * -1);

				flipper = (ViewFlipper) findViewById(R.id.karticeflipper);
				// Clearing the flipper first lets izpis run again without leaving duplicate pages.
				flipper.removeAllViews();

				flipper.setInAnimation(this, R.anim.in_left);
				flipper.setOutAnimation(this, R.anim.out_left);
				flipper.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						flipper.showNext();
					}
				});
				// With a single provider no detector is built, so gestureListener stays as it was
				// and swiping is not enabled.
				if (mojiPonudniki.size() > 1) {
					gestureDetector = new GestureDetector(new MyGestureDetector());
					gestureListener = new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							return gestureDetector.onTouchEvent(event);
						}
					};

				}
				final ImageView puscicadesno = (ImageView) findViewById(R.id.puscicadesno);
				final ImageView puscicalevo = (ImageView) findViewById(R.id.puscicalevo);

				// Start animating the image
				final Animation fadeOut = new AlphaAnimation(1, 0);
				// The arrows stay visible for one second, fade out over the next second, and are
				// hidden at the end so they do not reappear.
				fadeOut.setStartOffset(1000);
				fadeOut.setDuration(1000);
				fadeOut.setAnimationListener(new AnimationListener() {

					public void onAnimationEnd(Animation anim) {
						puscicadesno.setVisibility(View.INVISIBLE);
						puscicalevo.setVisibility(View.INVISIBLE);

					}

					public void onAnimationRepeat(Animation arg0) {

					}

					public void onAnimationStart(Animation arg0) {

					}

				});
				puscicadesno.startAnimation(fadeOut);
				puscicalevo.startAnimation(fadeOut);
				ImageView footerselectorleft = (ImageView) findViewById(R.id.footer_selector_left);
				footerselectorleft.setVisibility(View.INVISIBLE);
				ImageView footerselectorright = (ImageView) findViewById(R.id.footer_selector_right);
				footerselectorright.setVisibility(View.INVISIBLE);
				// Records the tag of the last blue stamp built across all providers and cards; the
				// akcija 1 animation finds that stamp by this tag.
				String lastStemplTag = "";
				for (Iterator iterator = mojiPonudniki.iterator(); iterator.hasNext();) {
					final Ponudnik p = (Ponudnik) iterator.next();

					wrapper = new LinearLayout(getApplicationContext());
					wrapper.setOrientation(LinearLayout.VERTICAL);
					wrapper.setGravity(Gravity.TOP);
					wrapper.setOnClickListener(this);
					wrapper.setOnTouchListener(gestureListener);

					header = new LinearLayout(getApplicationContext());

					header.setOrientation(LinearLayout.HORIZONTAL);
					header.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

					ImageView ponudnikLogoImg = new ImageView(getApplicationContext());

					LinearLayout.LayoutParams logoparams = new LinearLayout.LayoutParams(100, 100);
					ponudnikLogoImg.setLayoutParams(logoparams);
					ponudnikLogoImg.setPadding(0, 5, 0, 0);
					Globals.bm.loadBitmap(p.getLogotip(), ponudnikLogoImg, 80, 80,
							BitmapFactory.decodeResource(getResources(), R.drawable.privzeto), p);

					TextView ponudnikNazivTxt = new TextView(getApplicationContext());
					ponudnikNazivTxt.setText(p.getIme());
					ponudnikNazivTxt.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					ponudnikNazivTxt.setTextColor(Color.BLACK);
					ponudnikNazivTxt.setTextSize(28);
					ponudnikNazivTxt.setPadding(20, 0, 0, 10);
					header.addView(ponudnikLogoImg);
					header.addView(ponudnikNazivTxt);
					header.setPadding(20, 10, 20, 10);

					final ScrollView scroller = new ScrollView(getApplicationContext());
					scroller.setOnClickListener(this);
					scroller.setOnTouchListener(gestureListener);
					scrollwrapp = new LinearLayout(getApplicationContext());
					scrollwrapp.setOrientation(LinearLayout.VERTICAL);
					scrollwrapp.addView(header);

					// za aktivne ponudnike dodajemo kartice
					int ponovitev, i, j;
					sprostiPlayed = false;
					for (Iterator iterator1 = p.getKartice().iterator(); iterator1.hasNext();) {
						final Kartica k = (Kartica) iterator1.next();
						Random generator = new Random();
						// The angle starts at 0 for each card, so the first stamp of a card always
						// gets an angle at least 4 degrees away from 0.
						int kot = 0;

						// The new count is written to the card and the database before k.stanje is
						// read below, so the grid already shows the updated count.
						if ((akcija == 1 || akcija == 2) && id_kartica == k.id) {
							k.setStanje(stevilotock);
							dh.updateKartica(k);

						}

						// The sound is posted, not played inline; sprostiPlayed is set when it is
						// posted, so one post is queued for each provider while this build runs.
						if (akcija == 2 && !sprostiPlayed) {
							Handler handler = new Handler();
							Runnable r = new Runnable() {

								public void run() {
									MediaPlayer mp = MediaPlayer.create(KarticeActivity.this, R.raw.sprosti);
									mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										public void onCompletion(MediaPlayer player) {
											player.release();
										}
									});
									mp.start();

								}
							};
							handler.post(r);
							sprostiPlayed = true;
						}
						int stanje = k.stanje;
						int cilj = k.cilj;
						// A target of -1 is drawn as a card of 10 stamps.
						if (cilj == -1)
							cilj = 10;
						// One sheet is drawn per started set of cilj stamps: stanje 23 with cilj
						// 10 gives ceil(2.3) = 3 sheets, and stanje 0 still gives one empty sheet.
						if (stanje != 0)
							ponovitev = (int) FloatMath.ceil((float) stanje / (float) cilj);
						else
							ponovitev = 1;

						// Each pass inflates a separate sheet with its own description, validity
						// date, stamp table and reward button.
						for (j = 0; j < ponovitev; j++) {

							// dodaj layout karticadetailrow (opis, st. stemplov)
							LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View view = vi.inflate(R.layout.karticadetailrow, null);
							TextView opisAkcijeTxt = (TextView) view.findViewById(R.id.opisakcije);
							String opis = k.getOpis();
							if (opis.contains("|")) {
								// A description with "|" is split into a buy part and a receive
								// part. Only the first two fields are used; a trailing "|" gives an
								// empty receive part.
								String[] tmp = opis.split("\\|", -1);
								opis = "Kupi: " + tmp[0] + "\nPrejmi: " + tmp[1];
								opisAkcijeTxt.setText(opis);
							} else
								opisAkcijeTxt.setText(k.getOpis());
							// Reads the first digits of the validity string as epoch milliseconds.
							// The date is shown only when that number is positive; a string with
							// no digits counts as 0.
							if (Long.valueOf("0" + k.getVeljaDo().replaceFirst("\\D*(\\d*).*", "$1")) > 0) {
								TextView veljaDoTxt = (TextView) view.findViewById(R.id.veljado);

								DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(Long.valueOf("0" + k.getVeljaDo().replaceFirst("\\D*(\\d*).*", "$1")));
								veljaDoTxt.setText("Velja do: " + formatter.format(calendar.getTime()));

							}

							table = (TableLayout) view.findViewById(R.id.tabela);

							TableRow tr = new TableRow(getApplicationContext());

							// Stamps are numbered 1 to cilj, and each one is blue or gray
							// depending on how many stamps remain for this sheet.
							for (i = 1; i <= cilj; i++) {
								// tabelo v vrstice
								ImageView stempl = new ImageView(getApplicationContext());
								stempl.setPadding(5, 0, 5, 0);
								// The tag joins card id, j*10 and i with separators, so each stamp
								// has its own tag for findViewWithTag at the end.
								stempl.setTag(String.valueOf(k.getId()) + "_" + String.valueOf(j * 10) + "_" + String.valueOf(i));
								// Draws angles from -5 to 4 until the new one differs from the
								// previous stamp's angle by at least 4; after 2, only -5 to -2 are
								// accepted, so neighbouring stamps always tilt visibly
								// differently.
								int prejsnjikot = kot;
								while (Math.abs(kot - prejsnjikot) < 4)
									kot = generator.nextInt(10) - 5;

								// Sheet j holds stanje - j*cilj stamps: with stanje 23 and cilj
								// 10, sheets 0 and 1 are all blue and sheet 2 has stamps 1 to 3
								// blue and the rest gray.
								if (i <= (stanje - j * cilj)) {
									// stemplamo
									stempl.setImageBitmap(rotateImage(modristempl, kot));
									lastStemplTag = stempl.getTag().toString();
								} else if (i <= cilj) {
									// nestemplamo
									stempl.setImageBitmap(rotateImage(sivistempl, kot));
								}

								tr.addView(stempl);

								// Targets below 30 break rows after every fifth stamp, so cilj 12
								// gives rows of 5, 5 and 2. Larger targets break after every sixth
								// stamp except the last, so cilj 30 ends with the row 25 to 30.
								if (((cilj / 5) <= 5 && i % 5 == 0) || ((cilj / 5) > 5 && i % 6 == 0 && i != cilj)) {
									table.addView(tr);
									tr = new TableRow(getApplicationContext());
								}
							}

							tr.setGravity(Gravity.LEFT);
							// The row that is still open after the loop is added here, holding the
							// stamps left after the last row break.
							table.addView(tr);

							// prikazi vnovci gumb
							if (k.stanje - j * cilj >= cilj) {
								vnovciBtn = (Button) view.findViewById(R.id.vnovcibtn);

								vnovciBtn.setVisibility(View.VISIBLE);
								// Redeeming is enabled only when the card has no unconfirmed
								// entries in the database and the device is online; otherwise the
								// button is grayed and only explains that a connection is needed.
								if (!dh.imaNepotrjene(String.valueOf(k.id)) && Globals.isOnline(this))
									vnovciBtn.setOnClickListener(new OnClickListener() {

										public void onClick(View view) {
											Intent intent = new Intent(view.getContext(), VnovciActivity.class);
											// VnovciActivity gets the card and provider through
											// these Globals fields, which are set just before it
											// starts.
											globals.tempKartica = k;
											globals.tempPonudnik = p;

											startActivity(intent);
										}
									});
								else {
									vnovciBtn.setBackgroundResource(R.drawable.sivibtn);
									vnovciBtn.setOnClickListener(new OnClickListener() {

										public void onClick(View view) {

											AlertDialog.Builder ad = new AlertDialog.Builder(view.getContext());
											ad.setMessage("Za unovčitev popusta morate imeti internetno povezavo!");
											ad.setPositiveButton("Ok", null);
											ad.show();
										}
									});
								}
							}
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							params.setMargins(0, 5, 0, 5);
							scrollwrapp.addView(view, params);
						}

					}

					// Each contact line is added only when its value is non-empty.
					if (p.getTelefon().length() > 0) {
						TextView tel = new TextView(getApplicationContext());
						tel.setPadding(10, 0, 0, 0);
						tel.setTextColor(Color.BLACK);
						tel.setText("T: " + p.getTelefon());
						scrollwrapp.addView(tel);
					}
					if (p.getEmail().length() > 0) {
						TextView email = new TextView(getApplicationContext());
						email.setPadding(10, 0, 0, 0);
						email.setTextColor(Color.BLACK);
						email.setText("E: " + p.getEmail());
						scrollwrapp.addView(email);
					}
					if (p.getWww().length() > 0) {
						TextView www = new TextView(getApplicationContext());
						www.setPadding(10, 0, 0, 0);
						www.setTextColor(Color.BLACK);
						www.setText("W: " + p.getWww());
						scrollwrapp.addView(www);
					}
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					LinearLayout opisdelovnicas = (LinearLayout) vi.inflate(R.layout.opisdelovnicas, null);
					opisdelovnicas.setPadding(10, 5, 10, 10);
					TextView opis = (TextView) opisdelovnicas.findViewById(R.id.opis);
					opis.setText(p.getOpis());
					LinearLayout odpiralnicasi = (LinearLayout) opisdelovnicas.findViewById(R.id.odpiralnicas);
					TextView odpiralnicasitxt = (TextView) opisdelovnicas.findViewById(R.id.odpiralnicastxt);
					LinearLayout separatortop = (LinearLayout) opisdelovnicas.findViewById(R.id.separatortop);
					LinearLayout separator = (LinearLayout) opisdelovnicas.findViewById(R.id.separator);
					// When opening hours are present, one row is added for each entry in _dnevi;
					// otherwise the hours block, its title and its separator are hidden.
					if (p.getOdpiralniCasi() != null) {
						Calendar c = Calendar.getInstance();
						Date d = new Date();
						c.setTime(d);
						for (i = 0; i < p.getOdpiralniCasi()._dnevi.length; i++) {
							LayoutInflater inflaterOdpiralnicas = (LayoutInflater) getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
							LinearLayout rowView = (LinearLayout) inflaterOdpiralnicas
									.inflate(R.layout.odpiralnicas_row, null);
							TextView dan = (TextView) rowView.findViewById(R.id.dan);
							TextView ura = (TextView) rowView.findViewById(R.id.ura);
							// Day labels come from the string resources dan0, dan1 and so on, cut
							// to their first three characters.
							dan.setText(getStringResourceByName("dan" + String.valueOf(i)).substring(0, 3) + ":");
							ura.setText(p.getOdpiralniCasi()._dnevi[i].getCas());
							// ponedeljek = 0, nedelja = 6
							int weekday = ((c.get(Calendar.DAY_OF_WEEK) + 7) - 2) % 7;
							if (weekday == i) {
								dan.setTextColor(getResources().getColor(R.color.nasamodra));
								ura.setTextColor(getResources().getColor(R.color.nasamodra));
							} else {
								dan.setTextColor(getResources().getColor(R.color.black));
								ura.setTextColor(getResources().getColor(R.color.black));

							}
							odpiralnicasi.addView(rowView);
						}
					} else {
						odpiralnicasi.setVisibility(View.GONE);
						odpiralnicasitxt.setVisibility(View.GONE);
						separator.setVisibility(View.GONE);
					}

					// An empty provider description also hides the separator above it.
					if (p.getOpis().length() < 1)

						separatortop.setVisibility(View.GONE);
					scrollwrapp.addView(opisdelovnicas);

					scroller.addView(scrollwrapp);
					wrapper.addView(scroller);

					flipper.addView(wrapper);

				}
				// Spins the newest blue stamp once around its centre while it grows from nothing
				// to full size, with both animations running together for 800 ms.
				if (akcija == 1) {
					ImageView stempl = (ImageView) flipper.findViewWithTag(lastStemplTag);
					if (stempl != null) {
						RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, .5f,
								Animation.RELATIVE_TO_SELF, .5f);

						ScaleAnimation anim1 = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,
								.5f, Animation.RELATIVE_TO_SELF, .5f);

						anim.setInterpolator(new LinearInterpolator());
						anim1.setInterpolator(new DecelerateInterpolator());
						anim.setDuration(800);
						anim1.setDuration(800);
						AnimationSet set = new AnimationSet(true);
						set.addAnimation(anim);

						set.addAnimation(anim1);
						stempl.startAnimation(set);
					}
				}
				if (akcija == 2) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(
							"Zvesta Karta vas je nagradila za vašo zvestobo! Podprite aplikacijo Zvesta Karta in delite s prijatelji na facebooku! ")
							.setCancelable(false).setPositiveButton("Deli", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									facebook.authorize(KarticeActivity.this, new String[] { Globals.FACEBOOK_PERMISSION },
											new DialogListener() {
												public void onComplete(Bundle values) {
													JSONObject user = null;
													try {
														// If the profile request or JSON parsing fails, the
														// share is dropped without any message.
														String about_me = facebook.request("me");

														user = new JSONObject(about_me);
													} catch (MalformedURLException e) {
														return;
													} catch (IOException e) {
														return;
													} catch (Exception exc) {
														return;
													}
													try {
														Bundle params = new Bundle();
														params.putString("link", "http://www.zvesta-karta.example/");

														// The posted sentence uses the male verb form only
														// for gender "male" and the female form otherwise.
														if (user.getString("gender").equals("male")) {
															params.putString("name",
																	user.getString("name")
																			+ " je bil pravkar nagrajen za zvestobo podjetju "
																			+ mojiPonudniki.get(0).ime);

														} else {
															params.putString("name",
																	user.getString("name")
																			+ " je bila pravkar nagrajena za zvestobo podjetju "
																			+ mojiPonudniki.get(0).ime);
														}
														params.putString("description",
																"Kartice zvestobe na vašem pametnem telefonu!");
														params.putString("picture",
																"http://www.zvesta-karta.example/logo70.png");
														facebook.dialog(KarticeActivity.this, "feed", params, this);
													} catch (Exception e) {
														// napake pri objavi se prezrejo
													}

												}

												public void onFacebookError(FacebookError error) {
													error.printStackTrace();
												}

												public void onError(DialogError e) {
													e.printStackTrace();
												}

												public void onCancel() {

												}

											});
								}
							}).setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			} finally {
				// The handler is closed whether the build finishes or throws.
				dh.close();
			}
	}

	private String getStringResourceByName(String aString) {
		String packageName = getPackageName();
		// getIdentifier returns 0 for an unknown name, and getString(0) then throws
		// Resources.NotFoundException, which reaches the catch around izpis.
		int resId = getResources().getIdentifier(aString, "string", packageName);
		return getString(resId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so rebuilds happen only while the activity
		// is in the foreground.
		registerReceiver(mNetworkStateIntentReceiver, mNetworkStateChangedFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mNetworkStateIntentReceiver);
	}

	private Bitmap rotateImage(Bitmap img, int kot) {
		Matrix mat = new Matrix();
		mat.postRotate(kot);
		// The filtered copy is sized to fit the rotated image, so stamps with different angles can
		// have slightly different bounds.
		Bitmap bMapRotate = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), mat, true);

		return bMapRotate;
	}

	/**
	 * Page wrappers and scrollers register this activity as their click listener, which makes them
	 * clickable while a tap does nothing.
	 */
	public void onClick(View v) {

	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		try {
			// Results that do not belong to the Facebook login are passed on to handleScanResult,
			// and any exception from the Facebook client is ignored.
			facebook.authorizeCallback(requestCode, resultCode, intent);
		} catch (Exception e) {

		}
		handleScanResult(requestCode, resultCode, intent, this);
	}

	public static void handleScanResult(int requestCode, int resultCode, Intent intent, Context context) {
		// Static and given a Context so it does not depend on this instance; it still needs the
		// static uporabnik, loaded by izpis, for the user id.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			String scan = intent.getStringExtra("SCAN_RESULT");
			StemplajAsync sa = new StemplajAsync(scan, String.valueOf((int) uporabnik.getId()), context);
			sa.execute();
		}
	}

	class MyGestureDetector extends SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// A fling that moves more than 250 pixels vertically is ignored; otherwise a
				// leftward move of more than 120 pixels, such as x 400 to 250, at over 200 pixels
				// per second shows the next page.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// right to left swipe

					flipper.setInAnimation(KarticeActivity.this, R.anim.in_left);
					flipper.setOutAnimation(KarticeActivity.this, R.anim.out_left);
					flipper.showNext();
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// left to right swipe
					flipper.setInAnimation(KarticeActivity.this, R.anim.in_right);
					flipper.setOutAnimation(KarticeActivity.this, R.anim.out_right);
					flipper.showPrevious();
				}
			} catch (Exception e) {
			}
			// Always returns false, so the fling is never reported as consumed to the caller.
			return false;
		}
	}
}
