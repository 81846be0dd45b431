/*
 * Shows a Ponudnik's name and a Kartica's reward, both read from the Globals temp fields. A reward
 * image keeps pulsing on the screen. Confirming the button's dialog starts VnovciAsync, which
 * calls sprostiBrezSkeniranja on a background thread. On success it opens KarticePagerActivity
 * with the returned values and closes this activity; on failure it shows the web service's error.
 */
package com.teltebex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class VnovciActivity extends Activity {

	Globals globals;
	Ponudnik ponudnik;
	Kartica kartica;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globals = (Globals) getApplicationContext();
		getWindow().getAttributes().windowAnimations = R.style.Fade;
		setContentView(R.layout.vnovci);
		// Both temp fields must be set before this activity starts, since they are dereferenced
		// right away.
		ponudnik = globals.tempPonudnik;
		kartica = globals.tempKartica;
		TextView tv = (TextView) findViewById(R.id.ponudniknaziv);
		tv.setText(ponudnik.getIme());

		tv = (TextView) findViewById(R.id.nagradatxt);
		tv.setText("\"" + kartica.getNagrada() + "\"");

		Button btn = (Button) findViewById(R.id.vnovcibtn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(VnovciActivity.this);
				alert.setTitle(R.string.sprostititle);
				alert.setMessage(R.string.sprostimessage);
				alert.setPositiveButton(getString(R.string.sprostibtn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Casting the double id to int drops any fraction, so 12.0 is sent
								// as "12".
								VnovciAsync sa = new VnovciAsync(
										String.valueOf((int) Globals.uporabnik.getId()),
										String.valueOf(kartica.id),
										VnovciActivity.this, globals);
								sa.execute();
							}
						});
				// The negative button has an empty handler; the dialog simply closes.
				alert.setNegativeButton(getString(R.string.odstranibtnn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
				alert.show();
			}
		});
		
		final ImageView imageView = (ImageView) findViewById(R.id.hitdarilo);

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animate((ImageView) v);
			}
		});
		
		// The pulse starts on entry, and each tap starts it again from the beginning.
		animate(imageView);
	}
	
	/**
	 * Each pass, for i = 0, 2, …, 98, adds a grow to 1.2x about the centre, then a shrink by
	 * 0.833333 (about 1/1.2), so the pair returns to roughly the original size. With offsets i*550
	 * and (i+1)*550, i=0 grows from 0 to 500 ms and shrinks from 550 to 1050 ms, and i=2 starts at
	 * 1100 ms. That gives 50 pulses, the last ending at 54950 ms.
	 */
	private void animate(ImageView imageView) {
		AnimationSet animacije = new AnimationSet(true);
		for (int i = 0; i < 100; i = i + 2) {
			ScaleAnimation scale = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);
			ScaleAnimation descale = new ScaleAnimation(1.0f, 0.833333f, 1.0f,
					0.833333f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);

			scale.setFillAfter(true); // Needed to keep the result of the animation

			scale.setDuration(500);
			descale.setFillAfter(true); // Needed to keep the result of the animation

			descale.setDuration(500);

			animacije.addAnimation(scale);
			animacije.addAnimation(descale);
			scale.setStartOffset(i * 550);
			descale.setStartOffset((i + 1) * 550);
		}
		imageView.startAnimation(animacije);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only request code 0 with RESULT_OK is handled; its scanData extra goes to Izpis.out.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("scanData");
				Izpis.out(contents);
			}
		}
	}

	/**
	 * Static, so it has no implicit reference to the activity; it uses the Context it is given for
	 * the dialog, the web service and starting the next screen.
	 */
	public static class VnovciAsync extends AsyncTask<Void, Void, Void> {

		NoTextProgressDialog pd;
		int[] result;
		WebServiceCvetko ws;
		String iduporabnik;
		String idkartica;
		MediaPlayer mp;
		String scan;
		Context c;
		Globals globals;

		public VnovciAsync(String iduporabnik, String idkartica, Context c,
				Globals g) {
			this.iduporabnik = iduporabnik;
			this.idkartica = idkartica;
			this.c = c;
			this.globals = g;
		}

		@Override
		public void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the progress dialog is visible
			// during the request.
			pd = NoTextProgressDialog.show(c, "", c.getText(R.string.obdelujem), true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			ws = new WebServiceCvetko(c);
			// A null result means failure; otherwise onPostExecute reads four entries: ponudnik
			// id, kartica id, stevilotock and kodaunovcitve.
			result = ws.sprostiBrezSkeniranja(iduporabnik, idkartica);
			return null;
		}

		@Override
		public void onPostExecute(Void v) {
			pd.dismiss();
			if (result != null) {
				Intent myIntent = new Intent(c, KarticePagerActivity.class);
				myIntent.putExtra("id_ponudnik", result[0]);
				// Passes the fixed value 2 as the akcija extra.
				myIntent.putExtra("akcija", 2);
				myIntent.putExtra("id_kartica", result[1]);
				myIntent.putExtra("stevilotock", result[2]);
				myIntent.putExtra("kodaunovcitve", result[3]);
				// With CLEAR_TOP, if KarticePagerActivity is already in the task, the activities
				// above it are removed rather than stacking a new copy on top.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				c.startActivity(myIntent);
				((Activity) c).finish();
			} else {
				ws.error.show(c);
			}
		}

	}

}
