/*
 * Logs a user in from a background task by querying the web service by Facebook identity or by
 * email and password. On success the user and its providers, sorted by distance, replace the local
 * database contents before MainActivity starts. The context must be an Activity, since it is
 * finished afterwards.
 */
package com.teltebex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

public class GetUserAsync extends AsyncTask<Void, Void, Uporabnik> {

	NoTextProgressDialog progressdialog;

	Context context;

	Uporabnik tmpuporabnik;

	String email;

	String geslo;

	boolean fb;
	DatabaseHandler dh;

	WebServiceCvetko ws;

	public GetUserAsync(Context c, String email, String geslo, boolean fb) {
		this.context = c;
		dh = new DatabaseHandler(context);
		this.email = email;
		this.geslo = geslo;
		this.fb = fb;
	}

	@Override
	public void onPreExecute() {
		progressdialog = NoTextProgressDialog.show(context, "", context
				.getString(R.string.obdelujem), true);
	}

	protected Uporabnik doInBackground(Void... bal) {
		try {
			ws = new WebServiceCvetko(context);
			if (fb) {
				tmpuporabnik = ws.getUserDataByFB(email);
			} else {
				tmpuporabnik = ws.getUserDataByLogin(email, geslo);
			}
			// Reached only if the lookup did not throw; an exception leaves the result null.
			Globals.setLastRefresh(System.currentTimeMillis(), context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tmpuporabnik;
	}

	public void onPostExecute(Uporabnik uporabnik) {
		tmpuporabnik = uporabnik;
		progressdialog.dismiss();
		if (tmpuporabnik == null) {
			ws.error.show(context);
		} else {
			tmpuporabnik
					.setPonudniki(Globals.sortPonudniki(tmpuporabnik
							.getPonudniki()));
			Globals.uporabnik = tmpuporabnik;
			// Clears old rows first so the database holds only this user and the freshly sorted
			// providers.
			dh.removeAll();
			dh.adduporabnik(Globals.uporabnik);
			if (Globals.uporabnik.getPonudniki() != null) {
				for (int i = 0; i < Globals.uporabnik.getPonudniki().size(); i++) {
					dh
							.addPonudnik(Globals.uporabnik.getPonudniki().get(
									i));
				}
			}
			dh.close();
			Intent myIntent = new Intent(context, MainActivity.class);
			context.startActivity(myIntent);
			((Activity) context).finish();
		}
		// Cleared on both paths, success or failure.
		Globals.zagon = false;
	}
}
