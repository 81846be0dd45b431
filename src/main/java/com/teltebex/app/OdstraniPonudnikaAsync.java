/*
 * Removes a provider from the user's list on the server in the background, then mirrors the result
 * locally. onPreExecute shows a progress dialog and doInBackground calls
 * WebServiceCvetko.removeProdajalec. onPostExecute posts to the caller's handler, deletes the
 * provider from the database and from Globals.uporabnik, or shows the service error when the call
 * returned null.
 */
package com.teltebex.app;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class OdstraniPonudnikaAsync extends AsyncTask<Void, Void, Void> {
	
	WebServiceCvetko ws;
	NoTextProgressDialog progressdialog;
	Context context;
	Ponudnik ponudnik;
	DatabaseHandler dh;
	Handler mHandler;

	public OdstraniPonudnikaAsync(Context c, Ponudnik p,Handler h) {
		context = c;
		ponudnik = p;
		dh = new DatabaseHandler(c);
		mHandler = h;
	}

	@Override
	public void onPreExecute() {
		progressdialog = NoTextProgressDialog.show(context, "", context
				.getText(R.string.obdelujem), true);
	}

	@Override
	protected Void doInBackground(Void... params) {

		ws = new WebServiceCvetko(context);
		
		// The field is overwritten with the server's result, and a null result is the failure
		// signal read in onPostExecute.
		ponudnik = ws.removeProdajalec(Globals.uporabnik,ponudnik);
		
		return null;
	}

	@Override
	public void onPostExecute(Void params) {
		
		Message m = new Message();
		// arg1 is 1 in both outcomes; only what tells success (1) from failure (0).
		m.arg1 = 1;
		
		if (ponudnik != null) {
				m.what = 1;
				// sendMessage only queues the message. onPostExecute itself runs on the main
				// thread, so the handler's redraw runs after this method returns, after the
				// removal below.
				mHandler.sendMessage(m);
				
				dh.deletePonudnik(ponudnik);
					
				// The list removes the first entry whose id equals the returned provider's id,
				// because Ponudnik.equals compares ids only.
				Globals.uporabnik.getPonudniki().remove(ponudnik);
				
				Log.d("PostExecute",String.valueOf(Globals.uporabnik.getPonudniki().size()));
		} else {
			m.what = 0;
			mHandler.sendMessage(m);
			ws.error.show(context);
		}

		progressdialog.dismiss();
			
		dh.close();		

	}
}
