/*
 * Builds one pager page for a single provider: a header with logo and name, then one or more stamp
 * grids for each of the provider's cards, contact lines, the description and opening hours. The
 * provider index and the stamp count, card id and action values are copied from
 * KarticePagerActivity statics, either in the two-argument constructor or in onCreate. When the
 * action is 1 or 2, the matching card's count is overwritten in memory and in the database before
 * it is drawn. Action 2 also plays a sound once and then resets the action. Redeem buttons hand
 * the card and provider to VnovciActivity through Globals fields.
 */
package com.teltebex.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

@SuppressLint("ValidFragment")
public class KarticaFragment extends Fragment {
	private Context c;
	/**
	 * Index into Globals.uporabnik.getPonudniki(), not a provider id.
	 */
	private int ponudnik;
	private Ponudnik p;
	Button vnovciBtn;

	Bitmap sivistempl;
	Bitmap modristempl;

	/**
	 * Snapshot of the stamp count to apply to card id_kartica when akcija is 1 or 2; it is read
	 * once, so later changes to the statics do not reach this page until it is recreated.
	 */
	private int stevilotock;
	private int id_kartica;
	private int akcija;
	/**
	 * Ensures the sound is posted at most once for each build of the view.
	 */
	private boolean sprostiPlayed;

	Globals globals;

	BroadcastReceiver mNetworkStateIntentReceiver;
	IntentFilter mNetworkStateChangedFilter;

	public KarticaFragment() {

	}

	/**
	 * The context is cast to Globals, so it must be the application object. Any exception is
	 * swallowed, and fields assigned before the failing step keep their values.
	 */
	public KarticaFragment(int position, Context context) {
		try {
			ponudnik = position;
			c = context;
			globals = (Globals) c;
			sivistempl = BitmapFactory.decodeResource(c.getResources(), R.drawable.stempl_sivi);
			modristempl = BitmapFactory.decodeResource(c.getResources(), R.drawable.stempl);
			stevilotock = KarticePagerActivity.stevilotock;
			id_kartica = KarticePagerActivity.id_kartica;
			akcija = KarticePagerActivity.akcija;
		} catch (Exception e) {
		}
	}

	/**
	 * Also stores the position under "ponudnik" so that a page recreated through the empty
	 * constructor can recover it in onCreate.
	 */
	public static KarticaFragment newInstance(int position, Context context) {
		KarticaFragment pageFragment = new KarticaFragment(position, context);
		Bundle args = new Bundle();
		args.putInt("ponudnik", position);
		pageFragment.setArguments(args);
		return pageFragment;
	}

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// A page the system recreates through the empty constructor takes its position from the
		// arguments and the rest as the other constructor does.
		if (c == null) {
			ponudnik = getArguments().getInt("ponudnik");
			c = getActivity().getApplicationContext();
			globals = (Globals) c;
			sivistempl = BitmapFactory.decodeResource(c.getResources(), R.drawable.stempl_sivi);
			modristempl = BitmapFactory.decodeResource(c.getResources(), R.drawable.stempl);
			stevilotock = KarticePagerActivity.stevilotock;
			id_kartica = KarticePagerActivity.id_kartica;
			akcija = KarticePagerActivity.akcija;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		// The provider is looked up by index each time the view is built, so it reflects the
		// current list.
		p = Globals.uporabnik.getPonudniki().get(ponudnik);

		LinearLayout wrapper = new LinearLayout(c);
		wrapper.setOrientation(LinearLayout.VERTICAL);
		wrapper.setGravity(Gravity.TOP);

		// Posebej doda nastaven header
		LinearLayout header = new LinearLayout(c);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		ImageView ponudnikLogoImg = new ImageView(c);

		LinearLayout.LayoutParams logoparams = new LayoutParams(120, 120);
		ponudnikLogoImg.setLayoutParams(logoparams);
		ponudnikLogoImg.setPadding(2, 2, 2, 2);
		ponudnikLogoImg.setBackgroundResource(R.drawable.white_back_black_border_noradius);

		// Logo loading is passed to Globals.bm with a 125 by 125 size and the privzeto drawable as
		// the fallback image.
		Globals.bm.loadBitmap(p.getLogotip(), ponudnikLogoImg, 125, 125,
				BitmapFactory.decodeResource(getResources(), R.drawable.privzeto), p);

		TextView ponudnikNazivTxt = new TextView(c);
		ponudnikNazivTxt.setText(p.getIme());
		ponudnikNazivTxt.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		ponudnikNazivTxt.setTextColor(Color.BLACK);
		ponudnikNazivTxt.setTextSize(28f);
		ponudnikNazivTxt.setPadding(20, 0, 0, 10);

		header.addView(ponudnikLogoImg);
		header.addView(ponudnikNazivTxt);

		header.setPadding(20, 10, 20, 10);

		ScrollView scroller = new ScrollView(c);
		LinearLayout scrollwrapp = new LinearLayout(c);
		scrollwrapp.setOrientation(LinearLayout.VERTICAL);
		scrollwrapp.addView(header);

		// Reset on every build so that a rebuilt view may post the sound again while akcija is
		// still 2.
		sprostiPlayed = false;

		for (int i = 0; i < Globals.uporabnik.getPonudniki().get(ponudnik).getKartice().size(); i++) {
			Kartica k = Globals.uporabnik.getPonudniki().get(ponudnik).getKartice().get(i);
			Random generator = new Random();
			int kot = 0;

			// Only the card whose id matches id_kartica takes the new count, which is persisted
			// through DatabaseHandler before it is used for drawing.
			if ((akcija == 1 || akcija == 2) && id_kartica == k.getId()) {
				k.setStanje(stevilotock);
				DatabaseHandler dh = new DatabaseHandler(c.getApplicationContext());
				dh.updateKartica(k);
				Globals.uporabnik.getPonudniki().get(ponudnik).getKartice().get(i).setStanje(stevilotock);
				dh.close();
			}

			// The sound is posted to the main thread, so it runs after this method returns. It
			// then zeroes both the local and the static akcija so that a later rebuild does not
			// replay it. The player releases itself when it finishes.
			if (akcija == 2 && sprostiPlayed == false) {
				Handler handler = new Handler();

				Runnable r = new Runnable() {
					public void run() {
						MediaPlayer mediaPlayer = MediaPlayer.create(c, R.raw.sprosti);
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer player) {
								player.release();
							}
						});
						mediaPlayer.start();
						akcija = KarticePagerActivity.akcija = 0;
					}
				};
				handler.post(r);
				sprostiPlayed = true;
			}

			int ponovitev;
			int stanje = k.getStanje();
			// A target of -1 is drawn as a 10-stamp card.
			int cilj = k.getCilj() == -1 ? 10 : k.getCilj();
			// Stevilo prikazanih kartic za to stanje
			if (stanje != 0)
				ponovitev = (int) FloatMath.ceil((float) stanje / cilj);
			else
				ponovitev = 1;

			// Each pass draws one card of cilj stamps. For example, stanje 23 with cilj 10 gives
			// ponovitev ceil(2.3) = 3, and passes 0, 1 and 2 show 10, 10 and 3 blue stamps. A
			// count of 0 still draws one empty card.
			for (int a = 0; a < ponovitev; a++) {

				LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View v = vi.inflate(R.layout.karticadetailrow, null);

				TextView opisAkcijeTxt = (TextView) v.findViewById(R.id.opisakcije);

				String opis = k.getOpis();
				// "A|B" is shown as "Kupi: A" and "Prejmi: B" on two lines. The -1 limit keeps a
				// trailing empty part, so "A|" still has tmp[1] as "". Any parts after the second
				// are dropped.
				if (opis.contains("|")) {
					String tmp[] = opis.split("\\|", -1);
					opisAkcijeTxt.setText(opis = "Kupi: " + tmp[0] + "\nPrejmi: " + tmp[1]);
				} else
					opisAkcijeTxt.setText(k.getOpis());

				// The first digits of veljaDo are read as epoch milliseconds; a value of zero, or no
				// digits, hides the expiry line.
				if (Long.valueOf("0" + k.getVeljaDo().replaceFirst("\\D*(\\d*).*", "$1")) > 0) {
					TextView veljaDoTxt = (TextView) v.findViewById(R.id.veljado);
					long milis = Long.valueOf("0" + k.getVeljaDo().replaceFirst("\\D*(\\d*).*", "$1"));
					DateFormat formatter;
					formatter = new SimpleDateFormat("dd.MM.yyyy");
					java.util.Calendar calendar = java.util.Calendar.getInstance();
					calendar.setTimeInMillis(milis);
					java.util.Date veljaDoDatum = new java.util.Date(milis);
					java.util.Date danes = new java.util.Date();
					// The difference is absolute and truncated, so dates up to 7 days in the past
					// are also shown in red; 7.9 days counts as 7.
					int days = (int) ((Math.abs(veljaDoDatum.getTime() - danes.getTime())) / (24 * 60 * 60 * 1000));
					if (days <= 7)
						veljaDoTxt.setTextColor(Color.RED);
					veljaDoTxt.setText(getText(R.string.veljado) + ": "
							+ formatter.format(calendar.getTime()));
				}
				TableLayout table = (TableLayout) v.findViewById(R.id.tabela);
				TableRow tr = new TableRow(c.getApplicationContext());

				// Doda samo stemple glede na celoten drobec
				for (int i_tmp = 1; i_tmp <= cilj; i_tmp++) {
					ImageView stempl = new ImageView(c);
					stempl.setPadding(5, 0, 5, 0);
					stempl.setTag(String.valueOf(k.getId()) + String.valueOf(a * 10) + String.valueOf(i_tmp));

					// Redraws kot in -5..4 until it differs from the previous value by at least 4.
					// Because values such as -5 and 4 are always available, the loop always ends.
					int prejsnjikot = kot;
					while (Math.abs(kot - prejsnjikot) < 4)
						kot = generator.nextInt(10) - 5;

					// Blue while the position is within the stamps left for this pass: with stanje
					// 23, cilj 10 and a 2, the limit is 3, so stamps 1 to 3 are blue and 4 to 10
					// are grey. Earlier passes have limits of at least cilj and are fully blue.
					if (i_tmp <= stanje - (cilj * a)) {
						stempl.setImageBitmap(modristempl);
					} else {
						if (i_tmp <= cilj) {
							stempl.setImageBitmap(sivistempl);
						}
					}
					tr.addView(stempl);

					// Targets up to 10 wrap every 5 stamps, so cilj 8 gives rows of 5 and 3.
					// Larger targets wrap every 6 stamps but not at the last one, so cilj 12 gives
					// two rows of 6, with the second added after the loop.
					if ((cilj / 5. <= 2 && i_tmp % 5 == 0)
							|| (cilj / 5. > 2 && i_tmp % 6 == 0 && i_tmp != cilj)) {
						table.addView(tr);
						tr = new TableRow(c);
					}
				}

				tr.setGravity(Gravity.LEFT);
				table.addView(tr);

				// Vnovcanje kartic
				// ce je stanje vec ali enako v vreci:
				if (k.getStanje() - (cilj * a) >= cilj) {
					vnovciBtn = (Button) v.findViewById(R.id.vnovcibtn);
					vnovciBtn.setVisibility(Button.VISIBLE);

					// VNOVCI KARTICO
					if (!Globals.isOnline(c)) {
						vnovciBtn.setBackgroundResource(R.drawable.sivibtn);
					}

					vnovciBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!Globals.isOnline(c)) {
								// The dialog is attached to the pager activity, because an
								// AlertDialog needs an activity window and c holds the application
								// context.
								AlertDialog al = new AlertDialog.Builder(KarticePagerActivity.activity)
										.create();
								al.setMessage(getText(R.string.zavnovcitevinternet));
								al.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
										new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int which) {

											}
										});
								al.show();
							} else {
								Intent i = new Intent(c, VnovciActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

								// The card and provider go through shared Globals fields rather
								// than intent extras, so they must be set before startActivity.
								globals.tempKartica = k;
								globals.tempPonudnik = p;

								startActivity(i);
							}

						}
					});
				}

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 5, 0, 5);
				scrollwrapp.addView(v, params);

			} // ... Karticepojavitve
		} // ... Ponudnikovekartice

		// Set when any contact line is added. If none are added, the top separator is hidden
		// further down. Each contact getter's result has length() called on it.
		boolean hascontactinfo = false;

		if (p.getTelefon().length() > 0) {
			TextView tel = new TextView(c);
			tel.setPadding(10, 0, 0, 0);
			tel.setTextColor(Color.BLACK);
			tel.setText("T: " + p.getTelefon());
			scrollwrapp.addView(tel);
			hascontactinfo = true;
		}

		if (p.getEmail().length() > 0) {
			TextView email = new TextView(c);
			email.setPadding(10, 0, 0, 0);
			email.setTextColor(Color.BLACK);
			email.setText("E: " + p.getEmail());
			scrollwrapp.addView(email);
			hascontactinfo = true;
		}

		if (p.getWww().length() > 0) {
			TextView www = new TextView(c);
			www.setPadding(10, 0, 0, 0);
			www.setTextColor(Color.BLACK);
			www.setText("W: " + p.getWww());
			scrollwrapp.addView(www);
			hascontactinfo = true;
			www.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = p.getWww();
					if (!url.contains("http://") && !url.contains("https://"))
						url = "http://" + url;

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});
		}

		if (p.getFbstran().length() > 0) {
			TextView fbstran = new TextView(c);
			fbstran.setPadding(10, 0, 0, 0);
			fbstran.setTextColor(Color.BLACK);
			fbstran.setText("FB: " + p.getFbstran());
			scrollwrapp.addView(fbstran);
			hascontactinfo = true;
			fbstran.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = p.getFbstran();
					if (!url.contains("http://") && !url.contains("https://"))
						url = "http://" + url;

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});
		}

		LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout opisdelovnicas = (LinearLayout) vi.inflate(R.layout.opisdelovnicas, null);
		opisdelovnicas.setPadding(10, 5, 10, 10);

		TextView opis = (TextView) opisdelovnicas.findViewById(R.id.opis);
		opis.setText(p.getOpis());

		LinearLayout odpiralnicasi = (LinearLayout) opisdelovnicas.findViewById(R.id.odpiralnicas);
		TextView odpiralnicasitxt = (TextView) opisdelovnicas.findViewById(R.id.odpiralnicastxt);
		LinearLayout separatortop = (LinearLayout) opisdelovnicas.findViewById(R.id.separatortop);
		LinearLayout separator = (LinearLayout) opisdelovnicas.findViewById(R.id.separator);

		boolean hasdelovnicas = false;

		if (p.getOdpiralniCasi() != null) {
			Calendar calendar = Calendar.getInstance();
			Date d = new Date();
			calendar.setTime(d);

			// A day gets a row only when its time text is longer than 4 characters. Index i
			// selects the string resource "dan" + i, cut to its first three characters.
			for (int i = 0; i < p.getOdpiralniCasi()._dnevi.length; i++) {
				if (p.getOdpiralniCasi()._dnevi[i].getCas().length() > 4) {
					LayoutInflater vi2 = (LayoutInflater) c
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					LinearLayout rowView = (LinearLayout) vi2.inflate(R.layout.odpiralnicas_row, null);

					TextView dan = (TextView) rowView.findViewById(R.id.dan);
					TextView ura = (TextView) rowView.findViewById(R.id.ura);

					dan.setText(getStringResourceByName("dan" + String.valueOf(i)).substring(0, 3)
							+ ":");
					ura.setText(p.getOdpiralniCasi()._dnevi[i].getCas());

					// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (d + 5) % 7 maps Monday
					// 2 to 0 and Sunday 1 to 6, matching the day index.
					int weekday = (calendar.get(Calendar.DAY_OF_WEEK) + 7 - 2) % 7; // Ponedeljek=0
					if (weekday == i) {
						dan.setTextColor(getResources().getColor(R.color.nasamodra));
						ura.setTextColor(getResources().getColor(R.color.nasamodra));
					} else {
						dan.setTextColor(getResources().getColor(R.color.black));
						ura.setTextColor(getResources().getColor(R.color.black));
					}

					odpiralnicasi.addView(rowView);

					hasdelovnicas = true;
				}

			}
		} else {
			odpiralnicasi.setVisibility(View.GONE);
			odpiralnicasitxt.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		}

		// The top separator is hidden when the description is empty or when no contact info was
		// added. The hours block and its separator are hidden when no day produced a row.
		if (p.getOpis().length() < 1) {
			separatortop.setVisibility(View.GONE);
		}
		if (!hasdelovnicas) {
			odpiralnicasi.setVisibility(View.GONE);
			odpiralnicasitxt.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		}
		if (!hascontactinfo) {
			separatortop.setVisibility(View.GONE);
		}

		scrollwrapp.addView(opisdelovnicas);

		scroller.addView(scrollwrapp);
		wrapper.addView(scroller);

		return wrapper;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Resolves a string by resource name. If the name does not exist, getIdentifier returns 0 and
	 * getString throws Resources.NotFoundException.
	 */
	private String getStringResourceByName(String aString) {
		String packageName = c.getPackageName();
		int resId = getResources().getIdentifier(aString, "string", packageName);
		return getString(resId);
	}

}
