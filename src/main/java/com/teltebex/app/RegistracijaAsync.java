/*
 * Registers a user through the web service on a background thread while a progress dialog shows. A
 * non-null reply becomes the global user and is written with its providers to the local database,
 * then the main screen opens. A null reply shows the web service's stored error instead.
 */
package com.teltebex.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

class RegistracijaAsync extends AsyncTask<Void, Void, Void>
{

	Context context;
	WebServiceCvetko ws;
	NoTextProgressDialog progressdialog ;
	Uporabnik uporabnik;
	String email, geslo, geslo2;
	DatabaseHandler dh; 

	public RegistracijaAsync(Context c,Uporabnik u, String e, String g1, String g2)
	{
		super();
		context = c;
		uporabnik = u;
		geslo = g1;
		geslo2 = g2;
		email = e;
		// The database handler is opened here on the calling thread and closed only after a
		// successful registration.
		dh = new DatabaseHandler(c);
	}
	@Override
	public void onPreExecute() 
	{
		progressdialog = NoTextProgressDialog.show(context,"", context.getText(R.string.obdelujem), true);
	}

	@Override
	protected Void doInBackground(Void... args0) 
	{
		ws = new WebServiceCvetko(context);
		// The server's reply replaces the passed-in user; null means registration failed, and
		// onPostExecute branches on it.
		uporabnik = ws.registracija(uporabnik, email, geslo, geslo2);
		return null;
	}


	@Override
	public void onPostExecute(Void args0) 
	{

		progressdialog.dismiss();


		if(uporabnik!= null){
			Globals.uporabnik = uporabnik;

			// Stored rows are cleared before inserting so the new account's data is written fresh.
			dh.removeAll();
			dh.adduporabnik(Globals.uporabnik);
			if(Globals.uporabnik.getPonudniki()!= null)
			{
				for(int i = 0; i < Globals.uporabnik.getPonudniki().size();i++)
				{
					dh.addPonudnik(Globals.uporabnik.getPonudniki().get(i));
				} 
			}

			dh.close();

			// The context must be a ZacetniActivity, since it is cast and finished once
			// MainActivity starts.
			Intent myIntent = new Intent(context, MainActivity.class);			
			context.startActivity(myIntent);

			((ZacetniActivity) context).finish();		
		}else{

			ws.error.show(context);
		}
	} 
}
