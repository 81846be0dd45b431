/*
 * Entry screen that either closes at once when started with the EXIT extra, or swaps four inflated
 * panels (choices, login, registration, password reset) inside one container. On start it can log
 * the user out by clearing the local database and the shared Globals user state. It then reloads
 * the stored user and jumps to MainActivity when stored credentials or a valid Facebook session
 * mark the user as logged in. Button handlers swap panels or start background work:
 * RegistracijaAsync, GetUserAsync, ResetPassAsync, or a Facebook login whose profile reply reaches
 * getUserListener and then GetUserAsync. overrideBackBtn records whether a panel other than the
 * choice panel is showing, and a SharedPreferences flag opens TutorialActivity on the first
 * launch.
 */
package com.teltebex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

import org.json.JSONObject;

public class ZacetniActivity extends Activity{
	FacebookConnector facebookConnector;
	View prijavaView;
	View izbireView;
	View registracijaView;
	View pozabljenoView;
	RelativeLayout container;
	/**
	 * True while the login, registration or reset panel is in the container. Every panel swap sets
	 * it, and onBackPressed reads it to decide between going back to the choice panel and leaving.
	 */
	boolean overrideBackBtn=false;
	Globals globals;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// With EXIT true the activity finishes without building any UI, so container and the panel
		// fields stay null.
		Boolean exit = intent.getBooleanExtra("EXIT", false);
		if (exit == true){
			finish();
		}
		else{
			Globals.zagon=true;
			getWindow().getAttributes().windowAnimations = R.style.Fade;
			setContentView(R.layout.zacetni);
			facebookConnector = new FacebookConnector(Globals.FACEBOOK_APPID,ZacetniActivity.this, getApplicationContext(), new String[] {Globals.FACEBOOK_PERMISSION});
			container = (RelativeLayout) findViewById(R.id.container);
			// The panels are inflated once and kept for the life of the activity, so typed text
			// survives swaps. Passing false leaves them detached, which lets the handlers add and
			// remove them repeatedly.
			prijavaView = getLayoutInflater().inflate(R.layout.prijava, container,false);
			izbireView = getLayoutInflater().inflate(R.layout.zacetniizbire, container,false);
			registracijaView = getLayoutInflater().inflate(R.layout.registracija, container,false);
			pozabljenoView = getLayoutInflater().inflate(R.layout.pozabljeno, container,false);
			container.addView(izbireView);
			Bundle extras = getIntent().getExtras();	
			
			if(extras!=null)
			{
				
				// Logout runs only when the odjava extra is true and a user is already held in
				// Globals. Facebook users (fb "1") are also logged out of Facebook, and the local
				// rows are wiped so the lookup below finds no user.
				if (extras.getBoolean("odjava") && Globals.uporabnik!=null){
					if (Globals.uporabnik.getFb().equals("1")) facebookConnector.logout();
					DatabaseHandler dh = new DatabaseHandler(this);
					dh.removeAll();
					dh.close();
					Globals.prijavljen=false;
					Globals.uporabnik=null;
				}
			}
		
			DatabaseHandler dh = new DatabaseHandler(this);
			Globals.uporabnik = dh.getUporabnik();
				if (Globals.uporabnik!=null){
					
					// A user counts as logged in with a non-empty email and password, or with fb
					// "1" and a valid Facebook session.
					if (Globals.uporabnik.getEmail().length()>0 && Globals.uporabnik.getGeslo().length()>0) Globals.prijavljen=true;
					if(Globals.uporabnik.getFb().equals("1") && facebookConnector.getFacebook().isSessionValid()) 
					{
						Globals.prijavljen=true;
					}
					if (Globals.prijavljen){		
						Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
						// CLEAR_TOP plus finish keeps this screen off the back stack. finish()
						// does not return from onCreate, so the listener wiring below still runs.
						myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(myIntent);
						finish();
					}
				}
			

			
			
			Button prijava = (Button) findViewById(R.id.prijavabtn);
			prijava.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The stored user is read again on each tap to prefill the fields. Dropdown
					// suggestions come from getPrijave, which holds the emails recorded by
					// addPrijava on earlier login attempts.
					container.removeAllViews();
					DatabaseHandler dh = new DatabaseHandler(ZacetniActivity.this);
					Uporabnik uporabnik = dh.getUporabnik();
					
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(ZacetniActivity.this,android.R.layout.simple_dropdown_item_1line,dh.getPrijave());
					AutoCompleteTextView textView = (AutoCompleteTextView)prijavaView.findViewById(R.id.emailinput);
					textView.setAdapter(adapter);
					// uporabnik is null when no user is stored. The exception is caught and
					// printed so the panel is still shown.
					try{
						if (uporabnik.getEmail()!="")	((AutoCompleteTextView)prijavaView.findViewById(R.id.emailinput)).setText(uporabnik.getEmail());
						if (uporabnik.getGeslo()!="")	((EditText)prijavaView.findViewById(R.id.gesloinput)).setText(uporabnik.getGeslo());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					container.addView(prijavaView);
					overrideBackBtn=true;
					dh.close();
				}
			});
			Button registracija = (Button) findViewById(R.id.registracijabtn);
			registracija.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					container.removeAllViews();
					container.addView(registracijaView);
					overrideBackBtn=true;					
				}
			});
			Button preklici = (Button) prijavaView.findViewById(R.id.preklici);
			preklici.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					container.removeAllViews();
					container.addView(izbireView);
					overrideBackBtn=false;					
				}
			});
			Button preklici2 = (Button) registracijaView.findViewById(R.id.preklici);
			preklici2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					container.removeAllViews();
					container.addView(izbireView);
					overrideBackBtn=false;					
				}
			});
			Button registriraj = (Button) registracijaView.findViewById(R.id.registriraj);
			registriraj.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String email = ((EditText)registracijaView.findViewById(R.id.emailinput)).getText().toString();
					String email2 = ((EditText)registracijaView.findViewById(R.id.email2input)).getText().toString();
					String geslo = ((EditText)registracijaView.findViewById(R.id.gesloinput)).getText().toString();
					String geslo2 = ((EditText)registracijaView.findViewById(R.id.geslo2input)).getText().toString();
					// Only the two emails are compared here; both passwords go to
					// RegistracijaAsync.
					if (email.equals(email2)){
						RegistracijaAsync ra = new RegistracijaAsync(ZacetniActivity.this, new Uporabnik(ZacetniActivity.this), email, geslo, geslo2);
						ra.execute();
					}
					else {
						AlertDialog.Builder ad = new AlertDialog.Builder(ZacetniActivity.this);
						ad.setMessage(getString(R.string.emailaseneujemata));
						ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							// Empty handler: the button only dismisses the dialog.
							public void onClick(DialogInterface arg0, int arg1) {}
						});
						ad.show();
					}
				}
			});
			Button prijavi = (Button) prijavaView.findViewById(R.id.prijava);
			prijavi.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String email = ((EditText)prijavaView.findViewById(R.id.emailinput)).getText().toString();
					String geslo = ((EditText)prijavaView.findViewById(R.id.gesloinput)).getText().toString();
					DatabaseHandler dh = new DatabaseHandler(ZacetniActivity.this);
					// The email joins the suggestion list before the server check, so it is kept
					// even if the login fails.
					dh.addPrijava(email);
					dh.close();
					// Passing false marks a password login; the Facebook path in getUserListener
					// passes an empty password and true.
					GetUserAsync getUserAsync = new GetUserAsync(ZacetniActivity.this, email, geslo,false);
					getUserAsync.execute();
				}
			});
			Button fbprijava = (Button) izbireView.findViewById(R.id.fbbutton);
			fbprijava.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!Globals.isOnline(getApplicationContext())){
						Error e = new Error();
						e.msg=getString(R.string.prijavaniinterneta);
						e.show(ZacetniActivity.this);
					}
					else{
						try {
							// getUserListener is registered on every tap; its onReqStart and
							// onReqFinish handle the reply to getMe.
							SessionEvents.addReqListener(getUserListener);
							// With a valid session the profile is fetched at once. Otherwise an
							// auth listener is registered and login starts, and getMe runs only
							// after onAuthSucceed.
							if (facebookConnector.getFacebook().isSessionValid()) {
								facebookConnector.getMe();
							}
							else{
								SessionEvents.AuthListener listener = new SessionEvents.AuthListener() {
									
									@Override
									public void onAuthSucceed() {
										// The authorized session is saved through SessionStore
										// before the profile is requested.
										SessionStore.save(facebookConnector.getFacebook(),getApplicationContext());
										facebookConnector.getMe();
									}
									
									@Override
									public void onAuthFail(String error) {
										AlertDialog al = new AlertDialog.Builder(ZacetniActivity.this).create();
										al.setMessage(error);
										al.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

								            public void onClick(DialogInterface dialog,
								                    int which) {
								            }
								        });
										al.show();
									}
								};
								SessionEvents.addAuthListener(listener);
								facebookConnector.login();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
			});
			TextView pozabljenogeslo = (TextView) prijavaView.findViewById(R.id.pozabiligeslotxt);
			if (pozabljenogeslo != null) {
				pozabljenogeslo.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						container.removeAllViews();
						container.addView(pozabljenoView);
						overrideBackBtn = true;
					}
				});
			}
			Button resetpassbtn = (Button) pozabljenoView.findViewById(R.id.resetpassbtn);
			if (resetpassbtn != null) {
				resetpassbtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String email = "";
						// The email is read from emailinput3. Input shorter than 5 characters is
						// ignored without any message.
						TextView emailv = (TextView) findViewById(R.id.emailinput3);
						if (emailv!=null ) email = emailv.getText().toString();
						if (email.length()>=5) {
							ResetPassAsync resetpass = new ResetPassAsync(ZacetniActivity.this, email);
							resetpass.execute();
						}
					}
				});
			}
			Button preklici3 = (Button) pozabljenoView.findViewById(R.id.preklici);
			preklici3.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					container.removeAllViews();
					container.addView(izbireView);
					overrideBackBtn=false;					
				}
			});
			dh.close();
			// Prvic odprt app.
			SharedPreferences prefs = getSharedPreferences("app.TelteBex", 0);
			// A stored true means the app has run before, so Globals.firstrun receives the
			// inverse. On a fresh install the read gives false, Globals.firstrun becomes true,
			// true is written, and the tutorial opens over this screen.
			boolean firstrun = prefs.getBoolean("firstrun", false);
			if (firstrun) {
				Globals.firstrun = false;
			} else {
				Globals.firstrun = true;
				prefs.edit().putBoolean("firstrun", true).commit();
			}
			if (Globals.firstrun) {
				Intent myIntent = new Intent(getApplicationContext(), TutorialActivity.class);
				startActivity(myIntent);
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		// With a form panel showing, Back returns to the choice panel. On the choice panel, a user
		// who is not logged in leaves via finish(); otherwise RESULT_OK is set before the default
		// Back handling.
		if (overrideBackBtn) {
			container.removeAllViews();
			container.addView(izbireView);
			overrideBackBtn=false;
		}
		else{
			if (!overrideBackBtn && !Globals.prijavljen){
				finish();
			}
			else {
				Intent mIntent = new Intent();
				setResult(RESULT_OK, mIntent);
				super.onBackPressed();
			}
		}
	}
	/**
	 * The progress dialog opens on the UI thread and the reset request runs on a background
	 * thread, with its outcome held in success. onPostExecute changes container and
	 * overrideBackBtn, which is why this is an inner class of the activity.
	 */
	public class ResetPassAsync extends AsyncTask<Void, Void, Void>
	{
		Context context;
		ProgressDialog progressdialog;
		WebServiceCvetko ws;
		boolean success;
		String email;
		public ResetPassAsync(Context c,String email){
			this.context=c;
			this.email=email;
		}
		public void onPreExecute()
		{
			progressdialog = ProgressDialog.show(context, "", context.getText(R.string.obdelujem), true);
		}
		@Override
		protected Void doInBackground(Void... params) {
			ws = new WebServiceCvetko(context);
			success = ws.resetpass(email);
			return null;
		}
		public void onPostExecute(Void result)
		{
			progressdialog.dismiss();
			// On success the instruction text with the email appended is shown and the screen
			// returns to the choice panel. On failure the web service's own error is shown.
			if (success) {
				Error e = new Error();
				e.msg=context.getString(R.string.navodilazaspremembogesla)+email;
				e.show(context);
				container.removeAllViews();
				container.addView(izbireView);
				overrideBackBtn=false;
			}
			else ws.error.show(context);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    // Activity results are passed to the Facebook object so that a login handled by another
	    // activity can complete.
	    facebookConnector.getFacebook().authorizeCallback(requestCode, resultCode, data);
	}
	/**
	 * onReqStart opens pd, and both onReqFinish and onReqError dismiss it. The reply is parsed as
	 * JSON and its email field drives a GetUserAsync lookup with an empty password.
	 */
	SessionEvents.ReqListener getUserListener = new SessionEvents.ReqListener()
	{
		com.teltebex.app.NoTextProgressDialog pd;
		@Override
		public void onReqFinish(String params)
		{
			pd.dismiss();
			try
			{
				facebookConnector.setUser(new JSONObject(params));
				String email = facebookConnector.getUser().getString("email");
				// An email of 0 or 1 characters only closes the dialog and starts no lookup.
				if (email.length()>1){
					GetUserAsync getUser = new GetUserAsync(ZacetniActivity.this, email, "", true);
					getUser.execute();
				}
			}
			catch(Exception ce){
				// A JSON parse failure or a missing email field ends here and shows the generic
				// error message.
				onReqError(ce);
			}
		}
		@Override
		public void onReqError(Exception response) {
			pd.dismiss();
			Error e = new Error();
			e.msg=getText(R.string.prislojedonapake).toString();
			e.show(ZacetniActivity.this);
		}
		@Override
		public void onReqStart() {
			pd = NoTextProgressDialog.show(ZacetniActivity.this, "", getString(R.string.obdelujem), true);
		}
	};
}
