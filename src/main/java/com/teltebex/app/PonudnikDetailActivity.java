/*
 * Shows a detail screen for the Ponudnik that the caller must put in Globals.tempPonudnik before
 * starting this activity, filling the logo, name, address, Kartica offers, contact rows, Facebook
 * row, opis and opening hours from it. Each section is hidden when its data is null, empty or too
 * short, so the layout only shows what exists. Web and Facebook rows open their address in a
 * viewer app. The checkbox reflects whether the stored Uporabnik already lists this ponudnik.
 * Tapping it starts DodajPonudnikaAsync or OdstraniPonudnikaAsync, whose result comes back through
 * a Handler that updates the box.
 */
package com.teltebex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class PonudnikDetailActivity extends Activity{
	
	/**
	 * Kept as a field because the click listeners read it after onCreate returns.
	 */
	Ponudnik ponudnik;
	Uporabnik uporabnik;
	int id_ponudnik;
	/**
	 * Opened in onCreate and closed on both of its paths, so it is never open after setup.
	 */
	DatabaseHandler db;
	/**
	 * A field so the Handler and the click listener can both reach the same box.
	 */
	CheckBox chkbx;
	Globals globals;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            
    	     	
    	// The application object must be a Globals, or this cast throws ClassCastException.
    	globals = ((Globals)getApplicationContext());
    	this.getWindow().getAttributes().windowAnimations = R.style.Fade;
    	setContentView(R.layout.ponudnikdetail);
        
    	ponudnik = globals.tempPonudnik;
    	    	    	
    	db = new DatabaseHandler(this);
    	// Read before the null check; it is only used further down, to set the initial checkbox
    	// state.
    	uporabnik = db.getUporabnik();
    	
    	if (ponudnik == null)
    	{
    		db.close();
    		// finish() does not end onCreate, so the rest of the setup lives in the else branch to
    		// stay unreached.
    		finish();
    	}
    	else
    	{
	    	//prikazi logo ponudnika
	    	ImageView logo = (ImageView) findViewById(R.id.logo);
	    	
	    	// Passes an 80 by 80 size and the privzeto drawable as a fallback bitmap.
	    	Globals.bm.loadBitmap(ponudnik.getLogotip(), logo, 80, 80, BitmapFactory.decodeResource(getResources(), R.drawable.privzeto),ponudnik);
	    	
	    	//naziv ponudnika
	    	TextView nazivView = (TextView) findViewById(R.id.naziv);
	    	nazivView.setText(ponudnik.ime);
	
	    	//naslov ponudnika
	    	TextView naslovView = (TextView) findViewById(R.id.naslovzemailom);
	    	naslovView.setText(ponudnik.getNaslov());
	    	
	    	//akcije
	    	LinearLayout akcijelayout = (LinearLayout) findViewById(R.id.akcije);
	    	
	    	if (ponudnik.getKartice() != null && ponudnik.getKartice().size() > 0)
		    {		
				// Looked up inside akcijelayout, not the whole activity, because the kontakt, opis
				// and delovnicas blocks reuse the same title and content ids.
				TextView title = (TextView)akcijelayout.findViewById(R.id.title);
				title.setText(R.string.prinasvamponujamo);
				
				LinearLayout content = (LinearLayout)akcijelayout.findViewById(R.id.content);
				
				for (Kartica kartica : ponudnik.getKartice())
				{
					TextView opisView = new TextView(this);
					ImageView ikona = new ImageView(this);
					ikona.setImageResource(R.drawable.hit_small);
					
					ikona.setPadding(0, 0, 5, 0);
					LinearLayout karticaRow = new LinearLayout(this);
					karticaRow.setOrientation(LinearLayout.HORIZONTAL);
					
					if (opisView != null)
			    	{
						String opis = kartica.getOpis();
						
						// An offer description in the form "a|b" is shown as "Kupi: a, Prejmi: b";
						// for example "2|1" becomes "Kupi: 2, Prejmi: 1". Text after a second bar
						// is not shown, and "2|" gets an empty second part.
						if (opis.contains("|"))
						{
							// The -1 limit keeps trailing empty parts, so "2|" splits into "2" and
							// "" and tmp[1] exists; the default limit would drop it and throw.
							String []tmp = opis.split("\\|", -1);
							opis = "Kupi: " + tmp[0] + ", Prejmi: " + tmp[1];
							opisView.setText(opis);
						}
						else
						{
							opisView.setText(kartica.opis);
						}
						
						
						opisView.setTextColor(Color.BLACK);
			    	}
					
					karticaRow.addView(ikona);
					karticaRow.addView(opisView);
					karticaRow.setPadding(0, 8, 0, 8);
					content.addView(karticaRow);
				}
		    }
	    	else
	    	{
	    		akcijelayout.setVisibility(View.GONE);
	    	}
	    	
	    	LinearLayout kontaktlayout = (LinearLayout) findViewById(R.id.kontakt);
	    	TextView title = (TextView)kontaktlayout.findViewById(R.id.title);
			title.setText(R.string.kontakt);
			// Only the phone, email and www rows set this flag; the Facebook check below does not
			// change it.
			boolean haskontakt = false;
	    	
	    	//telefon
	    	if (ponudnik.getTelefon().length() > 1)
	    	{
	    		TextView telefontxt = (TextView) findViewById(R.id.telefontxt);
	    		telefontxt.setText(R.string.telefon);
		    	TextView telefon = (TextView) findViewById(R.id.telefon);
		    	telefon.setText(ponudnik.getTelefon());
		    	haskontakt = true;
	    	}
	    	else
	    	{
	    		LinearLayout row = (LinearLayout)kontaktlayout.findViewById(R.id.telefonrow);
	    		row.setVisibility(View.GONE);
	    	}
	    	
	    	//email
	    	if (ponudnik.getEmail().length() > 1)
	    	{
	    		TextView emailtxt = (TextView) findViewById(R.id.emailtxt);
	    		emailtxt.setText(R.string.email);
		    	TextView email = (TextView) findViewById(R.id.email);
		    	email.setText(ponudnik.getEmail());
		    	haskontakt = true;
	    	}
	    	else
	    	{
	    		LinearLayout row = (LinearLayout)kontaktlayout.findViewById(R.id.emailrow);
	    		row.setVisibility(View.GONE);
	    	}
	    	
	    	//www
	    	if (ponudnik.getWww().length() > 1)
	    	{
	    		TextView wwwtxt = (TextView) findViewById(R.id.wwwtxt);
	    		wwwtxt.setText(R.string.www);
		    	TextView www = (TextView) findViewById(R.id.www);
		    	www.setText(ponudnik.getWww());
		    	haskontakt = true;
		    	
		    	//open web site on click
		    	www.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						
						String url = ponudnik.getWww();
						if(!url.contains("http://") && !url.contains("https://"))
						{
						    url = "http://" + url;
						}
						
					   	// ACTION_VIEW with a URI lets the system choose an app that can open the
					   	// address.
					   	Intent i = new Intent(Intent.ACTION_VIEW);
			  		   	i.setData(Uri.parse(url));
			  		   	startActivity(i);						
					}
		    		
		    	});
		    	
	    	}
	    	else
	    	{
	    		LinearLayout row = (LinearLayout)kontaktlayout.findViewById(R.id.wwwrow);
	    		row.setVisibility(View.GONE);
	    	}
	    	
	    	// With no phone, email or www row shown, the whole kontakt block is hidden.
	    	if (haskontakt == false)
	    		kontaktlayout.setVisibility(View.GONE);
	    	
	    	if (ponudnik.getFbstran().length() > 1)
	    	{
	    		TextView fbstrantxt = (TextView) findViewById(R.id.fbstrantxt);
	    		fbstrantxt.setText(R.string.facebook);
		    	TextView fbstran = (TextView) findViewById(R.id.fbstran);
		    	fbstran.setText(ponudnik.getFbstran());
		    	
		    	//open fb page on click
		    	fbstran.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						
						// Read at click time, the same way as the www link.
						String url = ponudnik.getFbstran();
						
						if(!url.contains("http://") && !url.contains("https://"))
						{
						    url = "http://" + url;
						}
						
					   	Intent i = new Intent(Intent.ACTION_VIEW);
			  		   	i.setData(Uri.parse(url));
			  		   	startActivity(i);						
					}
		    		
		    	});
		    	
	    	}
	    	else
	    	{
	    		LinearLayout row = (LinearLayout)kontaktlayout.findViewById(R.id.fbstranrow);
	    		row.setVisibility(View.GONE);
	    	}
	    	
	    	//opis
	    	LinearLayout opislayout = (LinearLayout) findViewById(R.id.opis);
	    	
	    	// As with the contact rows, an opis of length 0 or 1 counts as missing.
	    	if (ponudnik.getOpis().length() > 1)
	    	{	    			    		
	    		TextView opistxt = (TextView) opislayout.findViewById(R.id.title);
	    		opistxt.setText(R.string.opis);
		    	TextView opis = (TextView) opislayout.findViewById(R.id.contenttxt);
		    	opis.setText(ponudnik.getOpis());
	    	}
	    	else
	    	{
	    		opislayout.setVisibility(View.GONE);
	    	}
	    	
	    	//odpiralni casi
	    	LinearLayout delovnicaslayout = (LinearLayout) findViewById(R.id.delovnicas);
	    	
			if (ponudnik.getOdpiralniCasi() != null)
			{
				TextView title1 = (TextView) delovnicaslayout.findViewById(R.id.title);
				title1.setText(R.string.odpiralnicastxt);
				LinearLayout delovnicascontentlayout = (LinearLayout) delovnicaslayout.findViewById(R.id.content);
				
				Calendar calendar = Calendar.getInstance();
				Date now = new Date();
		        calendar.setTime(now);
		        
		    	boolean delovnicasi = false;
		    	
				// Index i is used both for the "dan" + i resource name and for the match against
				// today, so _dnevi is taken to start on Monday at index 0.
				for (int i=0; i < ponudnik.getOdpiralniCasi()._dnevi.length; i++)
				{
					// Days whose time text has four or fewer characters get no row.
					if (ponudnik.getOdpiralniCasi()._dnevi[i].getCas().length() > 4)
					{
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// Inflated with no parent, so the row is attached only by addView below.
						LinearLayout vrstica = (LinearLayout)inflater.inflate(R.layout.odpiralnicas_row, null);
		
						TextView dan = (TextView)vrstica.findViewById(R.id.dan);
						TextView ura = (TextView)vrstica.findViewById(R.id.ura);
						dan.setText(getStringResourceByName("dan" + String.valueOf(i))+ ":");
						ura.setText(ponudnik.getOdpiralniCasi()._dnevi[i].getCas());
						
						// index of today with Monday as 0
						int weekday = ((calendar.get(Calendar.DAY_OF_WEEK) + 7 - 2) % 7);
						
						// Worked example: Sunday is DAY_OF_WEEK 1, giving (1 + 5) % 7 = 6, and
						// Monday is 2, giving 0, so today's row is coloured nasamodra.
						if (weekday == i)
						{
							dan.setTextColor(getResources().getColor(R.color.nasamodra));
							ura.setTextColor(getResources().getColor(R.color.nasamodra));	
						}
						else
						{
							dan.setTextColor(getResources().getColor(R.color.black));
							ura.setTextColor(getResources().getColor(R.color.black));	
						}
						
						delovnicascontentlayout.addView(vrstica);
						delovnicasi = true;
					}
				}
				
		    	// If no day passed the length check, the whole opening hours block is hidden.
		    	if (delovnicasi == false)
		    		delovnicaslayout.setVisibility(View.GONE);
			}
			else
			{
				delovnicaslayout.setVisibility(View.GONE);
			}
    	
			chkbx = (CheckBox) findViewById(R.id.checkBox1);
				
			// Starts checked with the remove label only when the user's getPonudniki() list
			// contains this ponudnik; otherwise the layout's default state stays.
			if (uporabnik.getPonudniki().contains(ponudnik))
			{
				chkbx.setChecked(true);
				chkbx.setText(R.string.odstranikarticenaseznamchkbx);
			}
			
			// Created in onCreate on the main thread, so handleMessage runs there and may touch
			// the checkbox.
			final Handler mHandler = new Handler()
			{
				@Override
		        public void handleMessage(Message msg) {
		        	// arg1 and what come from the add/remove tasks; for arg1 1 the labels are the
		        	// reverse of arg1 0, so the same what value gives the opposite checkbox text.
		        	// A failed task (what 0) also turns the box back.
		        	if (msg.arg1 == 0)
		        	{
			        	// For arg1 0, what 1 keeps the box checked and switches to the remove
			        	// label; any other what unchecks it and restores the add label.
			        	if (msg.what == 1)
			        	{
			        		chkbx.setText(R.string.odstranikarticenaseznamchkbx);
			        	}
			        	else
			        	{
			            	chkbx.setText(R.string.dodajkarticenaseznamchkbx);
			            	chkbx.setChecked(false);
			        	}
		        	}
		        	if (msg.arg1 == 1)
		        	{
			        	// For arg1 1, what 1 leaves the box unchecked with the add label; any
			        	// other what checks it again with the remove label.
			        	if (msg.what == 1)
			        	{
			        		chkbx.setText(R.string.dodajkarticenaseznamchkbx);
			        	}
			        	else
			        	{
			            	chkbx.setText(R.string.odstranikarticenaseznamchkbx);
			            	chkbx.setChecked(true);
			        	}
		        	}
		            super.handleMessage(msg);		           
		        }
		    };
		    
			
			// Every tap starts a task, so each tap adds or removes the provider; the handler above
			// then sets the label from the result.
			chkbx.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// A CheckBox toggles before onClick runs, so isChecked() is the state the user
					// just chose: checked adds, unchecked removes.
					if (chkbx.isChecked())
					{
						DodajPonudnikaAsync dodaj = new DodajPonudnikaAsync(PonudnikDetailActivity.this, ponudnik, mHandler);
						dodaj.execute();
					}
					else
					{
						OdstraniPonudnikaAsync odstrani = new OdstraniPonudnikaAsync(PonudnikDetailActivity.this, ponudnik, mHandler);
						odstrani.execute();
					}
				}
			});
    	
	// Closed after setup on this path, since none of the listeners or the Handler use the
	// database.
	db.close();
    	}
    }

    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Looks up a string resource by name, for example "dan3"; a missing name yields id 0, and
     * getString then throws Resources.NotFoundException.
     */
    private String getStringResourceByName(String aString)
    {
  	  String packageName = getPackageName();
  	  int resId = getResources().getIdentifier(aString, "string", packageName);
  	  return getString(resId);
    }
}
