/*
 * Shows the signed-in user's providers (ponudniki) from Globals.uporabnik as a list, each row
 * showing the provider's logo, name, address and its cards in rows of four. izpisiKartice sorts
 * the list, stores it back on the user and binds a fresh PonudnikiAdapter. mHandler and
 * refreshUserHandler call izpisiKartice again after OdstraniPonudnikaAsync or RefreshUserAsync
 * change Globals.uporabnik. A tap on a row opens KarticePagerActivity, and a long press asks to
 * remove the provider. The stamp button starts CameraTestActivity for result, and its "scanData"
 * extra is passed to StemplajAsync.
 */
package com.teltebex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends Activity {

	/**
	 * Created on the main thread in onCreate, so each handleMessage runs on the UI thread.
	 * OdstraniPonudnikaAsync is given this handler and posts to it after a removal attempt, with
	 * what 1 or 0; the message only triggers a redraw.
	 */
	Handler mHandler;

	PonudnikiAdapter m_adapter;
	boolean onresume = false;
	Handler refreshUserHandler;
	/**
	 * These static listeners are replaced on every onCreate, and each calls startActivity on the
	 * MainActivity instance that created it.
	 */
	public static OnClickListener IskanjeListener;
	public static OnClickListener MojeKarticeListener;
	public static OnClickListener StemplajListener;
	/**
	 * Compared against Globals.hoursFromRefresh in onResume; the value is 60*60 = 3600.
	 */
	private int REFRESH_RATE = 60*60;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Globals.updateLanguage(this);
        onresume = false;
		
		getWindow().getAttributes().windowAnimations = R.style.Fade;
	    setContentView(R.layout.main);
	    
	    
	    // Logs the provider count before redrawing, so the log shows the list size the redraw is
	    // about to use.
	    mHandler = new Handler(){
	    	@Override
	    	public void handleMessage(Message msg) {
	    		Log.d("handler",String.valueOf(Globals.uporabnik.getPonudniki().size()));
	    		izpisiKartice();
	    	    super.handleMessage(msg);
	    	}
	    };
	    
	    // The left footer marker is visible and the right one hidden on this screen.
	    ImageView footerselectorleft=(ImageView)findViewById(R.id.footer_selector_left);
	    footerselectorleft.setVisibility(View.VISIBLE);
	    ImageView footerselectorright=(ImageView)findViewById(R.id.footer_selector_right);
	    footerselectorright.setVisibility(View.INVISIBLE);
	     
	    // initialize location listener
	    if(Globals.locationListener == null)
	    	Globals.locationListener = new MyLocationListener();
	    // Minimum time 0 and distance 0 ask the network provider for updates as often as it gives
	    // them. getLastKnownLocation may return null, and then the exception is caught here, so
	    // Globals.latitude and Globals.longitude keep their earlier values.
	    try{
	    	// get your location from service
	        Globals.lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE); 
	        // Register the listener with the Location Manager to receive location updates
	        Globals.lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, Globals.locationListener);
	     
	     // so initially get previously accessed location from service
	        Globals.latitude = Globals.lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLatitude();
	        Globals.longitude = Globals.lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLongitude();
	    }catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    // Restarts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so if it is already in the task the
	    // activities above it are closed.
	    MojeKarticeListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent myIntent = new Intent(v.getContext(), MainActivity.class);
            	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            	startActivity(myIntent);
            }
        };    
        
        IskanjeListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
            	Intent myIntent = new Intent(v.getContext(), IskanjeActivity.class);
            	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            	startActivity(myIntent);
            }
        };
        
        ImageView iskanjeBtn = (ImageView) findViewById(R.id.dodajKarticobtn);
        if(iskanjeBtn!=null)iskanjeBtn.setOnClickListener(IskanjeListener);

        StemplajListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Scanning needs a connection: when offline an Error dialog shows the
            	// potrebnainternetnapovezava text and the camera is not started.
            	if(!Globals.isOnline(MainActivity.this)){
        			Error e = new Error();
        			e.msg=getText(R.string.potrebnainternetnapovezava).toString();
        			e.show(MainActivity.this);
        		}
            	else
            	{
            		Intent myIntent = new Intent(v.getContext(), CameraTestActivity.class);
	            	// Request code 0 is the one onActivityResult checks.
	            	startActivityForResult(myIntent,0);
            	}            	
            }
        };

        ImageButton stemplaj = (ImageButton) findViewById(R.id.stemplajbtn);
        stemplaj.setOnClickListener(StemplajListener);
        
        ImageView iikonica = (ImageView) findViewById(R.id.iikonica);
        if(iikonica!=null)iikonica.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent myIntent = new Intent(MainActivity.this, InfoActivity.class);
            	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            	startActivity(myIntent);
				
			}
		});
        
        // Posted to by RefreshUserAsync.onPostExecute after it has replaced Globals.uporabnik, so
        // the redraw shows the refreshed data.
        refreshUserHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                izpisiKartice();
                super.handleMessage(msg);
            }            
        };
        

        
	}

	/**
	 * The refresh task runs asynchronously, so izpisiKartice below first draws the cached user;
	 * the refreshed data is drawn when the task hands on to refreshUserHandler.
	 */
	@Override
	protected void onResume() {
		// Nothing is drawn or refreshed unless Globals.checkUser passes; the language check below
		// runs either way.
		if(Globals.checkUser(this))
		{
			if(Globals.hoursFromRefresh(this)>REFRESH_RATE)
				{
			RefreshUserAsync getUser = new RefreshUserAsync(this,Globals.uporabnik.getEmail(),Globals.uporabnik.getGeslo(),
					Globals.uporabnik.getFb().equals("1")?true:false); 
				getUser.execute();			

				}
			izpisiKartice();
				
		
		}
		
		// finish() followed by startActivity with this activity's own intent rebuilds the screen,
		// so onCreate runs Globals.updateLanguage again. The flag is cleared so the next onResume
		// does not restart again.
		if(Globals.jezikspremenjen)
		{			
				Intent i = getIntent();
				finish();
				startActivity(i);
							
				Globals.jezikspremenjen=false;
		
		}		
		
		super.onResume();
	}

	/**
	 * For each card of each provider, reads its expiry as milliseconds, and removes from the
	 * in-memory list any card that expires at or before the reference instant. An AlertDialog and
	 * a DatabaseHandler are prepared for such cards.
	 */
	private void preveriPotekleAkcije()
	{
		String msg_title = "Potekla akcija";
        String msg_msg = "Akcija ta pa ta je potekla!";
        
        DatabaseHandler dh = null;
		
        for(Ponudnik ponudnik : Globals.uporabnik.getPonudniki())
        {
        	for(Kartica kartica : ponudnik.getKartice())
        	{        	
	        	// Every non-digit character is removed and the remaining digits are read as a
	        	// long. If no digits remain, Long.valueOf throws NumberFormatException. A result
	        	// of 0 skips the card.
	        	long veljado = Long.valueOf(kartica.getVeljaDo().replaceAll("\\D+",""));
	        	if(veljado > 0) 
	        	{
	        		Calendar veljadodate = Calendar.getInstance();
	        		veljadodate.setTimeInMillis(veljado);
	        		Calendar danes = Calendar.getInstance();
	        		// The reference instant is the fixed millisecond literal here, not the current
	        		// clock.
	        		danes.setTime(new Date(32526568800000L));
	        		// !after means the card is expired when its instant is earlier than or equal
	        		// to the reference instant.
	        		if(!veljadodate.after(danes))
	        		{
	   		    		
	        			AlertDialog ad = new AlertDialog.Builder(this).create();  
	        		    ad.setTitle(msg_title);  
	        		      
	        		    ad.setMessage(msg_msg);  
	        		    ad.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {  
	        		        public void onClick(DialogInterface dialog, int which) {  
	        		            return;  
	        		        }  
	        		    });
	        		    
	        		    // The DatabaseHandler is created only once, on the first expired card, and
	        		    // is not made at all when nothing has expired.
	        		    if(dh == null)
	        		    	dh = new DatabaseHandler(this);
	        		    		        		    	
	    		    	ponudnik.kartice.remove(kartica);
	    		    	
	        		}
	        	}
        	}
        }
	}

	/**
	 * Re-run on each resume and after every handler message. It builds a new adapter and listeners
	 * each time, rather than updating the existing ones.
	 */
	private void izpisiKartice()
	{
		// The sorted list is stored back on the user, so the adapter and the click listeners below
		// index the same order that is on screen.
		final ArrayList<Ponudnik> ponudniki = Globals.sortPonudniki(Globals.uporabnik.getPonudniki());
        Globals.uporabnik.setPonudniki(ponudniki);
		
		//vidljivost seznama
		
		 RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.main);
	
		 if(mainLayout != null)
		 {
			 // An empty list gets the ozadje2 background and a non-empty one gets ozadje.
			 // PonudnikiAdapter.notifyDataSetChanged applies the same rule.
			 if(ponudniki.size()<1)
				 mainLayout.setBackgroundResource(R.drawable.ozadje2);
			 else
				 mainLayout.setBackgroundResource(R.drawable.ozadje);
		 }

		  ListView lw = (ListView) findViewById(R.id.seznamPonudnikov);
	        m_adapter = new PonudnikiAdapter(this, R.layout.mojponudnik_row, Globals.uporabnik.getPonudniki());
	        m_adapter.setNotifyOnChange(true);
	        lw.setAdapter(m_adapter);
	        
	        lw.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){
	            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
	            		Intent myIntent = new Intent(view.getContext(), KarticePagerActivity.class);
	                	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	                	// position indexes the sorted ponudniki list, and only the provider id is
	                	// passed to the pager.
	                	myIntent.putExtra("id_ponudnik",ponudniki.get(position).id);
	                	startActivity(myIntent);
	            }
	        });
	        
	        lw.setOnItemLongClickListener(new OnItemLongClickListener()
	        {
	        	@Override
	        	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
	        		
	        		AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
	        	    

	        	    alert.setTitle(R.string.odstranititle);
	        	    alert.setMessage(R.string.odstranimessage);

	        	  alert.setPositiveButton(getString(R.string.odstranibtn), new DialogInterface.OnClickListener() {
	        	    	  public void onClick(DialogInterface dialog, int whichButton) {
	        	    		  	    		  
	        	    		  // The selected provider and mHandler go to the task, which reports
	        	    		  // back to mHandler so the list is redrawn after the server answers.
	        	    		  OdstraniPonudnikaAsync odstraniPonudnikaAsync = new OdstraniPonudnikaAsync(MainActivity.this,ponudniki.get(position),mHandler);
	        				  odstraniPonudnikaAsync.execute();
	
	      				  
	        	    	  }
	        	    	});

	        		    	alert.setNegativeButton(getString(R.string.odstranibtnn), new DialogInterface.OnClickListener() {
	        		    	  public void onClick(DialogInterface dialog, int whichButton) {
	        		    	    // Canceled.
	        		    	  }
	        		    	});

	        		    	alert.show();

					
					
					// Returning true consumes the long press, so the item click listener does not
					// also open the pager.
					return true;
				}
	        });
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only request 0 with RESULT_OK is handled. A missing "scanData" extra, or a failed user
		// check, means no stamp request is made.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {

				String msg = intent.getStringExtra("scanData");

				if (msg != null && Globals.checkUser(this)) {	

					// The user id is cast to int before being turned into a string, so any
					// fraction is dropped.
					StemplajAsync sa = new StemplajAsync(msg,String.valueOf((int)Globals.uporabnik.getId()),this);		
					sa.execute();

				} 

			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
		
	
	/**
	 * Adapter over the provider list it was built with; items is the same list handed to
	 * ArrayAdapter.
	 */
	private class PonudnikiAdapter extends ArrayAdapter<Ponudnik>{
		
	    ArrayList<Ponudnik> items;

	    public PonudnikiAdapter(Context context, int textViewResourceId, ArrayList<Ponudnik> ponudniki) {
	            super(context, textViewResourceId, ponudniki);
	            this.items = ponudniki;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	            View v = convertView;
	            // Recycled row views are reused, so every view inside the row is reset below: the
	            // logo, the texts, and the card container emptied with removeAllViews.
	            if (v == null) {
	                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.mojponudnik_row, null);
	            }
	            Ponudnik o = items.get(position);
	            if (o != null) {
	                ImageView iv = ((ImageView) v.findViewById(R.id.mojponudniklogotip));
                    // The default logo is set first so a recycled row never shows the previous
                    // provider's logo. loadBitmap then gets the logo value, an 80 by 80 size, the
                    // same default as a decoded bitmap, and the provider.
                    iv.setImageResource(R.drawable.privzeto);
                    Globals.bm.loadBitmap(o.getLogotip(), iv, 80 , 80 ,
                    BitmapFactory.decodeResource(v.getResources(), R.drawable.privzeto),o);
                    
	                TextView mojponudniknaziv = ((TextView) v.findViewById(R.id.mojponudniknazivtext));
	                TextView mojponudniknaslov = ((TextView) v.findViewById(R.id.mojponudniknaslovtext));
	                
	                mojponudniknaziv.setTextColor(Color.BLACK);
	                mojponudniknaslov.setTextColor(Color.DKGRAY);
	                
	                mojponudniknaziv.setText(o.getIme());
	                mojponudniknaslov.setText(o.getNaslov());
	                
	                LinearLayout mojponudnikkartice = ((LinearLayout) v.findViewById(R.id.mojponudnikakcije));
	                mojponudnikkartice.removeAllViews();
	                mojponudnikkartice.setOrientation(LinearLayout.VERTICAL);
	                
	                LinearLayout karticalayoutrow = new LinearLayout(getContext());
	                
	                for(int i = 0;i < o.getKartice().size();i++)
	                {
	                	LinearLayout karticalayout = new LinearLayout(getContext());
	                	karticalayout.removeAllViews();

		                ImageView akcijaikona = new ImageView(getContext());
		                
		                TextView stanjeakcije = new TextView(getContext());
	        			
	        			Kartica tmpKartica = o.getKartice().get(i);
	        			// A goal of -1 or less means no goal. Such a card shows "stanje/?", for
	        			// example "3/?", always with the plain icon. Otherwise, with stanje 10 and
	        			// cilj 10, the text is "10/10" and the gift icon is used because stanje >=
	        			// cilj. With stanje 7 it is "7/10" and the plain icon.
	        			if(tmpKartica.getCilj()> -1)
	        			{
	        				if(tmpKartica.getStanje()>= tmpKartica.getCilj())
	        					akcijaikona.setImageResource(R.drawable.hitdarilo_small);
	        				else
	        					akcijaikona.setImageResource(R.drawable.hit_small);
	
	        				stanjeakcije.setText(String.valueOf(tmpKartica.getStanje())+"/"+String.valueOf(tmpKartica.getCilj()));
	        			}
	        			else
	        			{
	        				akcijaikona.setImageResource(R.drawable.hit_small);	
	        				stanjeakcije.setText(String.valueOf(tmpKartica.getStanje())+"/?");
	        			}
	                	
	        			stanjeakcije.setPadding(5, 0, 5, 0);
	        			stanjeakcije.setTextColor(Color.BLACK);
	        			
		                karticalayout.addView(stanjeakcije);	                
		                karticalayout.addView(akcijaikona);
		                
		                karticalayoutrow.addView(karticalayout);
		                
		                // four cards per row
		                if((i+1)%4==0 || i == o.getKartice().size()-1)
		                {
		                	// The row is attached after every fourth card and after the last card.
		                	// With 6 cards, cards 0 to 3 are attached at i=3 and cards 4 and 5 at
		                	// i=5. With no cards nothing is attached.
		                	mojponudnikkartice.addView(karticalayoutrow);
		                	// Rows after the first get 5 px top padding and right gravity, and the
		                	// first row gets neither.
		                	karticalayoutrow = new LinearLayout(getContext());
		                	karticalayoutrow.setPadding(0, 5, 0, 0);
		                	karticalayoutrow.setGravity(Gravity.RIGHT);
		                }
	                }
	                
	            }
	            return v;
	    }
	    
	   
	   
	    
		/**
		 * Sets the background of the activity's main layout for an empty or non-empty list before
		 * the normal refresh.
		 */
		@Override
		public void notifyDataSetChanged() {
			
			Log.d("notifyDataSetChanged size", String.valueOf(items.size()));
			
			if(items.size()>0)
			{
				findViewById(R.id.main).setBackgroundResource(R.drawable.ozadje);
			} 
			else 
			{
				findViewById(R.id.main).setBackgroundResource(R.drawable.ozadje2);
				
			}
			super.notifyDataSetChanged();
		}
	
	       
	}

	
	/**
	 * Refreshes the user from the server in the background on resume, without showing a dialog.
	 */
	public class RefreshUserAsync extends GetUserAsync{

		NoTextProgressDialog progressdialog;
		Uporabnik tmpuporabnik;
		WebServiceCvetko ws;
		Context context;
		DatabaseHandler dh;
		
		public RefreshUserAsync(Context c,String email, String geslo, boolean fb) {
			super(c,email, geslo, fb);
			context = c;
			dh = new DatabaseHandler(context);
			this.email = email;
			this.geslo = geslo;
			this.fb = fb;
		}

		/**
		 * Left empty, so this refresh does no work before the task runs.
		 */
		@Override
		public void onPreExecute() {
		}

		@Override
		public void onPostExecute(Uporabnik uporabnik) { 

			// On null only the log lines run; Globals.uporabnik and the database are left as they
			// were.
			tmpuporabnik = uporabnik;		
			
			Izpis.out("refresh1");

			if(tmpuporabnik == null)
			{
				Izpis.out("refresh4");
			}
			else
			{		
				tmpuporabnik.setPonudniki(Globals.sortPonudniki(tmpuporabnik.getPonudniki()));
				Globals.uporabnik = tmpuporabnik;					

				// The whole local store is cleared before the new user and each provider are
				// written, so it holds only the refreshed data. A null provider list stores just
				// the user.
				dh.removeAll();	
				dh.adduporabnik(Globals.uporabnik);
				
				if(Globals.uporabnik.getPonudniki() != null)
				{
					for(int i = 0; i < Globals.uporabnik.getPonudniki().size();i++)
					{
						dh.addPonudnik(Globals.uporabnik.getPonudniki().get(i));						
					}
				}
					
				dh.close();
	            
	            // Sent only after the database is closed, so the redraw reads the new
	            // Globals.uporabnik.
	            refreshUserHandler.sendEmptyMessage(0);
	            Izpis.out("refresh2");
	   
			}
			Izpis.out("refresh3");
			// Reset whether or not the refresh returned a user.
			Globals.zagon=false;

		}
	}
}
