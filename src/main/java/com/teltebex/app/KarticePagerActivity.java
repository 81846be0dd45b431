/*
 * Shows a ViewPager with one page per provider of the logged-in user, opening on the provider
 * whose id comes in the launch intent. The intent's values are copied into public static fields
 * before the pager is built. The stemplajbtn button opens CameraTestActivity when Globals.isOnline
 * passes, and onActivityResult sends the returned scanData with the user id to StemplajAsync. When
 * akcija is 2, a dialog shows kodaunovcitve. Its positive button signs in to Facebook if needed,
 * fetches the user through getUserListener and posts a wall message naming the current provider.
 */
package com.teltebex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;

import org.json.JSONObject;

public class KarticePagerActivity extends FragmentActivity
{	
	PagerAdapter wrappedAdapter;
	private KarticeFragmentPagerAdapter mMyFragmentPagerAdapter;
	private ViewPager mViewPager;
	IntentFilter mNetworkStateChangedFilter;
	BroadcastReceiver mNetworkStateIntentReceiver;
	private String TAG = "KarticePagerActivity";
	boolean flag = false;
	
	public static Activity activity;
	/**
	 * These are filled from the launch intent in onCreate; when the intent has no extras they keep
	 * whatever an earlier launch stored, or 0 if none did.
	 */
	public static volatile int id_ponudnik;
	public static volatile int akcija;
	public static volatile int id_kartica;
	public static volatile int stevilotock;
	public static volatile int kodaunovcitve;
	
	/**
	 * The provider shown on the starting page; getUserListener uses its name as the text posted to
	 * the wall.
	 */
	Ponudnik p;
	
	FacebookConnector facebookConnector;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.getWindow().getAttributes().windowAnimations = R.style.Fade;
		// If checkUser fails nothing below runs, so no content view or pager is set up.
		if(Globals.checkUser(this))
		{
			activity = this;

			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				id_ponudnik = extras.getInt("id_ponudnik");
				akcija = extras.getInt("akcija");
				id_kartica = extras.getInt("id_kartica");
				stevilotock = extras.getInt("stevilotock");
				kodaunovcitve = extras.getInt("kodaunovcitve");
				// Removing the extra means a later getInt("akcija") on this same intent returns 0,
				// so the share dialog below is not triggered again from it.
				getIntent().removeExtra("akcija");
			}
			
			setContentView(R.layout.karticepager);

			mViewPager = (ViewPager) findViewById(R.id.karticepager);
			mMyFragmentPagerAdapter = new KarticeFragmentPagerAdapter(getSupportFragmentManager(),
					getApplicationContext());
			mViewPager.setAdapter(mMyFragmentPagerAdapter);
			
			// Page positions follow the order of getPonudniki(), because the adapter builds page i
			// from index i, so indexOf gives the page for id_ponudnik.
			mViewPager.setCurrentItem(Globals.uporabnik.getPonudniki().indexOf(new Ponudnik(id_ponudnik)));
			
			//puscice
			final ImageView puscicadesno = (ImageView) findViewById(R.id.puscicadesno);
			final ImageView puscicalevo = (ImageView) findViewById(R.id.puscicalevo);
			// One animation drives both arrows: fully visible for 1000 ms, then fading to
			// transparent over the next 1000 ms.
			Animation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setStartOffset(1000);
			fadeOut.setDuration(1000);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// An AlphaAnimation does not keep its end state by default, so without hiding
					// the views the arrows would reappear once the fade ends.
					puscicadesno.setVisibility(View.INVISIBLE);
					puscicalevo.setVisibility(View.INVISIBLE);
				}
			});
			puscicadesno.startAnimation(fadeOut);
			puscicalevo.startAnimation(fadeOut);
			
			//footer buttons
			ImageView mojeKarticeBtn = (ImageView) this.findViewById(R.id.mojeKarticebtn);
			if(mojeKarticeBtn != null)
				mojeKarticeBtn.setOnClickListener(com.teltebex.app.MainActivity.MojeKarticeListener);
			ImageView iskanjeBtn = (ImageView) this.findViewById(R.id.dodajKarticobtn);
			if(iskanjeBtn != null)
				iskanjeBtn.setOnClickListener(com.teltebex.app.MainActivity.IskanjeListener);
			ImageButton stemplaj = (ImageButton) this.findViewById(R.id.stemplajbtn);
			if(stemplaj != null)
			{
				stemplaj.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if(!Globals.isOnline(getApplicationContext())) //ce ni internetne povezave opozori uporabnika
						{
							Error e = new Error();
							e.msg = getText(R.string.potrebnainternetnapovezava).toString();
							e.show(KarticePagerActivity.this);
						}
						else
						{
							Intent myIntent = new Intent(view.getContext(), com.teltebex.app.CameraTestActivity.class);
							// Request code 0 is the one onActivityResult checks before reading the
							// scanData extra.
							startActivityForResult(myIntent, 0);
						}
					}
				});
			}
			
			ImageView footerselectorleft = (ImageView) this.findViewById(R.id.footer_selector_left);
			footerselectorleft.setVisibility(View.INVISIBLE);
			ImageView footerselectorright = (ImageView) this.findViewById(R.id.footer_selector_right);
			footerselectorright.setVisibility(View.INVISIBLE);
			
			p = Globals.uporabnik.getPonudniki().get(Globals.uporabnik.getPonudniki().indexOf(new Ponudnik(id_ponudnik)));
			
			
			// Only when the launch intent carried akcija 2 does this non-cancelable prompt appear;
			// its negative button just closes it.
			if(akcija == 2)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getText(R.string.fbmsg))
				.setCancelable(false)
				.setPositiveButton(getText(R.string.deli), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// facebookConnector is created only here, anew on each press of the
						// positive button, and stays null until the first press.
						facebookConnector = new FacebookConnector(Globals.FACEBOOK_APPID, KarticePagerActivity.this, KarticePagerActivity.this, new String[] { Globals.FACEBOOK_PERMISSION });
						// With a valid session the user is fetched at once; otherwise login runs
						// first and onAuthSucceed does the same steps. getUserListener is
						// registered before getMe so it receives that request's start and finish.
						if(facebookConnector.getFacebook().isSessionValid()) //ce je uporabnik ze skenektan na android aplikacijo
						{
							SessionEvents.addReqListener(getUserListener);
							facebookConnector.getMe();
						}
						else
						{
							SessionEvents.AuthListener listener = new SessionEvents.AuthListener()
							{
								@Override
								public void onAuthSucceed()
								{
									SessionEvents.addReqListener(getUserListener);
									facebookConnector.getMe();
								}
		
								@Override
								public void onAuthFail(String error)
								{
									Error e = new Error();
									e.msg = error;
									e.show(KarticePagerActivity.this);
								}
							};
							SessionEvents.addAuthListener(listener);
							facebookConnector.login();
						}
					}

				})
				.setNegativeButton(getText(R.string.preklici), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				
				LayoutInflater factory = LayoutInflater.from(this);
				View view = factory.inflate(R.layout.fbalert, null);
				
				//prikaz kode unovcitve
				TextView kodatxt = (TextView) view.findViewById(R.id.kodaunovcitve);
				// Pads to at least three digits: 7 becomes "007", 45 becomes "045", and 1234 stays
				// "1234".
				String tmp = String.format("%03d", kodaunovcitve);
				kodatxt.setText(tmp);
								
				alert.setView(view);
				alert.show();
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The user is checked again each time the activity returns to the foreground; the result
		// is not used here.
		Globals.checkUser(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	//Listener za objavo sporocila na facebook zid
	Facebook.DialogListener fbPostDialogListener = new Facebook.DialogListener()
	{
		// Dialog and Facebook errors are only printed; onCancel and onComplete do nothing.
		@Override
		public void onCancel()
		{
			
		}

		@Override
		public void onComplete(Bundle values)
		{
			
		}

		@Override
		public void onError(DialogError e)
		{
			e.printStackTrace();
		}

		@Override
		public void onFacebookError(FacebookError error)
		{
			error.printStackTrace();
		}
		
	};
	
	//Listener, ki prejme podatke o FB uporabniku in objavi sporocilo na zid
	SessionEvents.ReqListener getUserListener = new SessionEvents.ReqListener()
	{
		// Set in onReqStart and dismissed in onReqFinish or onReqError, so a request must start
		// before either of them runs.
		NoTextProgressDialog pd;
		@Override
		public void onReqFinish(String params)
		{
			pd.dismiss();
			try
			{
				// params holds the user's JSON; any failure parsing it or posting lands in the
				// catch, which shows the fbpostnapaka error.
				facebookConnector.setUser(new JSONObject(params));
				// Uporabnik je trenutno prijavljen na FB
				facebookConnector.postMessageOnWall(p.getIme(), KarticePagerActivity.this, fbPostDialogListener);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Error er = new Error();
				er.msg = getText(R.string.fbpostnapaka).toString();
				er.show(KarticePagerActivity.this);
			}
		}
		
		@Override
		public void onReqStart()
		{
			pd = NoTextProgressDialog.show(KarticePagerActivity.this, "", getText(R.string.obdelujem), true);
			
		}
		
		@Override
		public void onReqError(Exception response)
		{
			pd.dismiss();
			Error e = new Error();
			e.msg = getText(R.string.prislojedonapake).toString();
			e.show(KarticePagerActivity.this);
		}
	};
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
		super.onActivityResult(requestCode, resultCode, intent);
		
		try
		{
			// Passes login results back to the Facebook SDK. facebookConnector is null until the
			// share dialog's positive button is pressed, and the empty catch lets the scan
			// handling below run anyway.
			facebookConnector.getFacebook().authorizeCallback(requestCode, resultCode, intent);
		}
		catch(Exception e)
		{}
		
        if(requestCode==0)
        {
            if(resultCode==RESULT_OK){
                String msg = intent.getStringExtra("scanData");
                // The user is checked again before sending, and the id is cast to int before being
                // written as decimal text for StemplajAsync.
                if(msg != null && Globals.checkUser(this))
                {
                	StemplajAsync sa = new StemplajAsync(msg, String.valueOf((int)Globals.uporabnik.getId()), this);
                    sa.execute();
                }
            }
        }
    }
}
