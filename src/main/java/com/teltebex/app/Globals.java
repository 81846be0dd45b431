/*
 * Holds app-wide state in static fields, such as the logged-in user, the provider lists, the last
 * known location and the language maps, along with static helpers for language switching,
 * connectivity, hashing, distance sorting and login checks. onCreate fills the language maps
 * before it restores the saved language, and creates the database handler and toasts that
 * MojiPonudnikiDodaj uses. The preference file "teltebex" holds both the selected language and the
 * last refresh time.
 */
package com.teltebex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class Globals extends Application {

	static final String FACEBOOK_APPID = "YOUR_FACEBOOK_APP_ID";
	static final String FACEBOOK_PERMISSION = "email";
	public String jezik;
	/**
	 * Maps the three-letter language code stored in preferences to a display name; kodeJezikov
	 * maps it to the Locale language code.
	 */
	public volatile static Map<String,String> jeziki=new HashMap<String, String>();
	public volatile static Map<String,String> kodeJezikov=new HashMap<String, String>();
	public volatile static boolean jezikspremenjen = false;
	public volatile static boolean prijavljen = false;
	public volatile static Uporabnik uporabnik;
	public static ArrayList<Ponudnik> mojiPonudniki = new ArrayList<Ponudnik>();
	public static ArrayList<Ponudnik> najdeniPonudniki = new ArrayList<Ponudnik>();
	public static BitmapManager bm;
	private String scan;
	public static double longitude = 0;
	public static double latitude = 0;
	public static boolean firstrun=true;
	public static boolean zagon=true;
	public static LocationListener locationListener;
	public static LocationManager lm;
	public static ArrayList<Kartica> odstranjene = new ArrayList<Kartica>();
	public Ponudnik tempPonudnik;
	public Kartica tempKartica;
	public AlertDialog niinternetaDialog;
	public static long lastrefresh;
	SharedPreferences prefs=null;
	public boolean karticaDodanaAsync = true;
	String WEBSERVICE_URL = "";
	HttpClientFactory httpClientFactory;

	public void onCreate() {
		// Turns off persistent connections for the platform's HttpURLConnection for the whole
		// process.
		System.setProperty("http.keepAlive", "false");
		try {
			PackageInfo pInfo;
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			verzija = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		bm =  new BitmapManager();
		dh = new DatabaseHandler(Globals.this);
		toastDodaj = Toast.makeText(Globals.this,"Kartice dodane na moj seznam", Toast.LENGTH_SHORT);
		toastOdstrani = Toast.makeText(Globals.this,"Kartice odstranjene iz mojega seznama", Toast.LENGTH_SHORT);

		jeziki.put("slv", "Slovenščina");
		jeziki.put("eng", "English");
		jeziki.put("deu", "Deutsch");

		kodeJezikov.put("slv", "sl");
		kodeJezikov.put("eng", "en");
		kodeJezikov.put("deu", "de");

		SharedPreferences prefs = getSharedPreferences("teltebex", MODE_PRIVATE);
		String restoredText = prefs.getString("selected_lang", "");
		// Must follow the map setup above, since updateLanguage looks the key up in kodeJezikov;
		// an empty saved value keeps the device locale.
		updateLanguage(Globals.this,restoredText);

		locationListener = new MyLocationListener();

		super.onCreate();

	}

	/**
	 * Adds a provider through the web service, stores what the service returns in the database,
	 * and appends the original provider to mojiPonudniki; karticaDodanaAsync is false while the
	 * task runs.
	 */
	public class DodajPonudnikaAsync extends AsyncTask<Void, Void, Void> {

		Ponudnik p;

		Context c;

		public DodajPonudnikaAsync(Ponudnik p, Context c) {
			super();
			this.p = p;
			this.c = c;
		}

		public void onPreExecute() {
			pd = NoTextProgressDialog.show(c, "", "");
			karticaDodanaAsync = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			WebServiceCvetko ws = new WebServiceCvetko(c);
			dh.addPonudnik(ws.addProdajalecKupcu(Globals.uporabnik, p));
			mojiPonudniki.add(p);
			karticaDodanaAsync = true;
			return null;
		}

		public void onPostExecute(Void a) {
			pd.dismiss();
		}

	}

	DatabaseHandler dh;
	Context c;
	Ponudnik p;
	/**
	 * A flag of 0 registers the provider with the server in the background; any other value only
	 * writes it to the local database and list. Providers already in mojiPonudniki, compared by
	 * equals, are skipped silently.
	 */
	public void MojiPonudnikiDodaj(final Ponudnik p, final Context c, int flag) {
		// Cancelling first stops repeated taps from queuing a backlog of identical toasts.
		toastDodaj.cancel();
		this.p = p;
		this.c = c;
		if(!mojiPonudniki.contains(p)){
			toastDodaj.show();
			if (flag == 0) {
				DodajPonudnikaAsync dpa = new DodajPonudnikaAsync(p, c);
				dpa.execute();
			} else {
				dh.addPonudnik(p);
				mojiPonudniki.add(p);
			}
		}
	}

	Toast toastDodaj ;
	Toast toastOdstrani ;
	String verzija;
	Handler handler;
	NoTextProgressDialog pd;
	public Boolean getPrijavljen() {
		return prijavljen;
	}

	public void setPrijavljen(Boolean prijavljen) {
		this.prijavljen = prijavljen;
	}

	public String getScan() {
		return scan;
	}

	public void setScan(String scan) {
		this.scan = scan;
	}

	public static boolean isOnline(Context context) {
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			connected = true;
		}
		return connected;
	}

	public static void updateLanguage(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("teltebex", MODE_PRIVATE);
		String lang = prefs.getString("selected_lang", "");
		updateLanguage(ctx,lang);
	}
	/**
	 * lang is a three-letter key such as "eng"; a non-empty key not in kodeJezikov passes null to
	 * Locale and throws. An empty lang keeps the current locale and saves nothing.
	 */
	public static void updateLanguage(Context ctx, String lang) {
		Configuration cfg = new Configuration();
		if (!TextUtils.isEmpty(lang)) {
			cfg.locale = new Locale(kodeJezikov.get(lang));
		} else {
			cfg.locale = ctx.getResources().getConfiguration().locale;
		}
		if (kodeJezikov.containsKey(lang)) {
			SharedPreferences prefs = ctx.getSharedPreferences("teltebex", MODE_PRIVATE);
			// Stores the ISO 639-2 code of the new locale, so for "deu" Locale("de") yields "deu"
			// again and the saved value stays a valid key.
			prefs.edit().putString("selected_lang", cfg.locale.getISO3Language()).commit();
		}
		ctx.getResources().updateConfiguration(cfg, null);
	}

	public static int getDrawableIdentifier(Context context,String name) {
		// Looks a resource up by name at run time and returns 0 when no drawable of that name
		// exists.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
	public static int getStringIdentifier(Context context,String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	public static byte[] getHash(String password) {
		MessageDigest digest=null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		digest.reset();
		return digest.digest(password.getBytes());
	}
	/**
	 * Hex-encodes the SHA-256 hash of password. The 32-byte digest becomes a positive BigInteger,
	 * and the width of 64 zero-pads leading zero bytes back in, so the result is 64 lowercase hex
	 * characters.
	 */
	public static String bin2hex(String password) {
		byte[] data;
		data = getHash(password);
		return String.format("%0" + (data.length * 2) + "X", new BigInteger(1, data)).toLowerCase();
	}

	/**
	 * Selection sort in place by distance from the stored latitude and longitude, returning the
	 * same list. For distances 5, 2, 7 the first pass swaps index 1 to the front, giving 2, 5, 7;
	 * the strict comparison picks the earliest of equal minima.
	 */
	public static ArrayList<Ponudnik> sortPonudniki(ArrayList<Ponudnik> ponudniki) {
		double razdalja;
		double minrazdalja;
		int min;
		double lati = latitude;
		double longi = longitude;
		for (int j = 0; j < ponudniki.size(); ++j) {
			razdalja = minrazdalja = ponudniki.get(j).oddaljenost(lati, longi);
			min = j;
			for (int i = j; i < ponudniki.size(); ++i) {
				razdalja = ponudniki.get(i).oddaljenost(lati, longi);
				if (razdalja < minrazdalja) {
					min = i;
					minrazdalja = razdalja;
				}
			}
			Ponudnik temp = ponudniki.get(j);
			ponudniki.set(j, ponudniki.get(min));
			ponudniki.set(min, temp);

		}
		return ponudniki;
	}

	/**
	 * Must run while uporabnik still holds the old data. Each card of an old provider that is
	 * missing from the matching provider in novi, matched by equals, is appended to odstranjene,
	 * which is not cleared here.
	 */
	public static void preveriOdstranjene(ArrayList<Ponudnik> novi) {

		// trenutni uporabnik preden posodabljam kartice
		ArrayList<Ponudnik> stari;
		stari = uporabnik.getPonudniki();
		Iterator<Ponudnik> i = stari.iterator();
		while (i.hasNext()) {
			Ponudnik item = i.next();
			Iterator<Kartica> b = item.getKartice().iterator();
			while (b.hasNext()) {
				Kartica temp = b.next();
				if (!(novi.get(novi.indexOf(item))).kartice.contains(temp)) {
					odstranjene.add(temp);
				}
			}
		}
	}

	/**
	 * Returns true when a user is already in memory and flagged as logged in, or when one loaded
	 * from the database has a non-empty email and password, or a Facebook flag of "1" with a valid
	 * restored session. Otherwise it opens ZacetniActivity and finishes c, so c must be an
	 * Activity.
	 */
	public static boolean checkUser(Context c) {
		if (Globals.prijavljen && Globals.uporabnik != null) {
			// normalno izvajaj program
			return true;
		} else {
			DatabaseHandler dh = new DatabaseHandler(c);
			Globals.uporabnik = dh.getUporabnik();
			dh.close();
			if (Globals.uporabnik != null) {
				if (Globals.uporabnik.getEmail().length() > 0
						&& Globals.uporabnik.getGeslo().length() > 0) {
					Globals.prijavljen = true;
				}
				if (Globals.uporabnik.getFb().equals("1")) {
					FacebookConnector fc = new FacebookConnector(
							Globals.FACEBOOK_APPID, (Activity) c,c.getApplicationContext(),
							new String[] { Globals.FACEBOOK_PERMISSION });
					if (fc.getFacebook().isSessionValid()) {
						Globals.prijavljen = true;
					}
				}

				if (Globals.prijavljen) {
					// normalno izvajaj program
					return true;
				}
			}
			Intent myIntent = new Intent(c, ZacetniActivity.class);
			c.startActivity(myIntent);
			((Activity) c).finish();
			return false;
		}
	}

	/**
	 *  Spremeni cas zadnjega osveževanja
	 * @param time
	 */
	public static void setLastRefresh(long time, Context context) {
		SharedPreferences lp = context.getSharedPreferences("teltebex", MODE_PRIVATE);
		SharedPreferences.Editor ed = lp.edit();
		// Updates the in-memory copy as well as the stored value, which hoursFromRefresh reads
		// back.
		lastrefresh=time;
		ed.putLong("lastrefresh", time);
		ed.commit();
	}

	/**
	 * Vrni cas od zadnjega osveževanja
	 */
	public static long hoursFromRefresh(Context context) {
		SharedPreferences lastrefreshprefs = context.getSharedPreferences("teltebex", MODE_PRIVATE);
		lastrefresh = lastrefreshprefs.getLong("lastrefresh", 0);
		// The difference is in milliseconds and the division returns whole seconds: a refresh
		// 90,500 ms ago gives 90. With no stored time the default 0 makes it the seconds since the
		// epoch.
		long hours=System.currentTimeMillis()-lastrefresh;
		Izpis.out(hours/1000);
		return hours/1000;
	}

	

}
