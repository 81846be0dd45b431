/*
 * Sends a scan and an id to the web service off the UI thread behind a progress dialog. On a
 * result it plays a stamp sound, replaces any stored copy of the returned provider in the database
 * and the global user, then opens the card pager. A failed call leaves the result null, which
 * shows the service error.
 */
package com.teltebex.app;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;

public class StemplajAsync extends AsyncTask<Void, Void, Void>
{

	WebServiceCvetko ws;
	NoTextProgressDialog pd;
	String scan;
	String id;
	Context c;


	/**
	 * Indexes 0, 1 and 2 hold Integers sent as the extras id_ponudnik, id_kartica and stevilotock;
	 * index 3 holds a Ponudnik or null.
	 */
	Object[] result;
	Globals globals;



	public StemplajAsync(String scan, String id, Context c) 
	{
		super();
		this.scan = scan;
		this.id = id;
		this.c = c;
	}
	MediaPlayer mp;

	@Override
	public void onPreExecute() 
	{
		pd = NoTextProgressDialog.show(c,"", c.getText(R.string.obdelujem), true);
	}

	@Override
	protected Void doInBackground(Void... args0) 
	{
		try {

			ws = new WebServiceCvetko(c);

			// Any exception is swallowed, leaving result null so onPostExecute takes the error
			// branch.
			result = ws.stemplaj(scan, id);

		} catch (Exception e) {
		}


		return null;
	}

	@Override
	public void onPostExecute(Void args0)
	{

		pd.dismiss(); 

		if(result == null)
		{
			ws.error.show(c);		
		}
		else
		{
			mp = MediaPlayer.create(c, R.raw.stempl);
			// Releasing in the completion callback frees each stamp's player once its sound
			// finishes.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.start();

			Intent myIntent = new Intent(c, KarticePagerActivity.class);




			if(result[3] != null)
			{
				DatabaseHandler dh = new DatabaseHandler(c);

				//ce slucajno obstaja ta ponudnik odstrani ga
				if(dh.getPonudnik(((Ponudnik)result[3]).getId())!= null)
				{
					dh.deletePonudnik((Ponudnik)result[3]);
					Globals.uporabnik.getPonudniki().remove(result[3]);
				}

				//v databazo dodaj novo kartico

				dh.addPonudnik((Ponudnik)result[3]);

				dh.close();

				// Added after the removal above so the global list holds the freshly returned
				// provider.
				Globals.uporabnik.addPonudnik((Ponudnik)result[3]);

			}

			myIntent.putExtra("id_ponudnik",((Integer) result[0]).intValue()); 

			myIntent.putExtra("akcija",1);


			myIntent.putExtra("id_kartica", ((Integer) result[1]).intValue()); 

			myIntent.putExtra("stevilotock", ((Integer) result[2]).intValue()); 



			// An existing KarticePagerActivity in the back stack is reused, with activities above
			// it closed, instead of stacking another copy.
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			c.startActivity(myIntent); 

		}

	} 
}
