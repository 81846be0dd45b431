/*
 * Lists nearby providers in a scrolling list that fetches more pages as the user reaches its end.
 * onCreate, the refresh icon and the no-connection panel each start GetPonudnikiAsync for the
 * first page when online, and each calls hasconnection to show either the list or that panel. The
 * task's result goes to the ponudniki field and to Globals.najdeniPonudniki, and izpisiKartice
 * then attaches an EndlessPonudnikiAdapter over that list. The static lastpage records the last
 * page fetched, so cacheInBackground reports no new data once a page comes back short or empty.
 * The stamp button opens a scanner screen, and onActivityResult forwards its result, together with
 * the user id, to StemplajAsync.
 */
package com.teltebex.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class IskanjeActivity extends Activity {
	
	/**
	 * Also the backing list of the PonudnikiAdapter built in izpisiKartice. An ArrayAdapter stores
	 * the list it is given, so items it adds land here, and row click positions index the same
	 * entries.
	 */
	ArrayList<Ponudnik> ponudniki = new ArrayList<Ponudnik>();
	Globals globals;
	GetPonudnikiAsync getPonudnikiAsync;
	DodajPonudnikaAsync dodajPonudnika;
	static int LIST_SIZE;
	/**
	 * Number of providers per fetched page, used to turn the current item count into the next page
	 * number.
	 */
	static final int BATCH_SIZE = 10;
	PonudnikiAdapter m_adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Globals.updateLanguage(this);
		getWindow().getAttributes().windowAnimations = R.style.Fade;		
		setContentView(R.layout.iskanje);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Only a user who passes Globals.checkUser gets listeners and a first load. The globals
		// field is set only here, and row clicks depend on it.
		if (Globals.checkUser(this)) {
				
				globals=(Globals)getApplicationContext();
				
				ImageView iikonica=(ImageView)findViewById(R.id.iikonica);
				if(iikonica!=null){
                iikonica.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							Intent myIntent = new Intent(IskanjeActivity.this,InfoActivity.class);
			                // CLEAR_TOP brings back an existing InfoActivity in this task by
			                // closing the screens above it, instead of stacking a new one.
			                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
			                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET); 	                
							startActivity(myIntent);
							
						}
				});
				}

                // Makes either the list or the no-connection panel visible before the first load
                // is started.
                hasconnection();

				if(Globals.isOnline(IskanjeActivity.this)){
		    		getPonudnikiAsync = new GetPonudnikiAsync(this,1);
		    		getPonudnikiAsync.execute();
		    	}  

				ImageView footerselectorleft=(ImageView)findViewById(R.id.footer_selector_left);
				footerselectorleft.setVisibility(View.INVISIBLE);
				ImageView footerselectorright=(ImageView)findViewById(R.id.footer_selector_right);
				footerselectorright.setVisibility(View.VISIBLE);

				ImageView mojeKarticeBtn=(ImageView)findViewById(R.id.mojeKarticebtn);
				if(mojeKarticeBtn!=null)
					mojeKarticeBtn.setOnClickListener(MainActivity.MojeKarticeListener);					

				ImageButton stemplaj=(ImageButton)findViewById(R.id.stemplajbtn);
				stemplaj.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Scanning needs a connection; when offline, an Error dialog shows the
						// message instead. Request code 0 is the one onActivityResult checks.
						if(!Globals.isOnline(IskanjeActivity.this)){
							Error error=new Error();
							error.msg=getText(R.string.potrebnainternetnapovezava).toString();
							error.show(IskanjeActivity.this);
						}else{
							Intent myIntent = new Intent(v.getContext(), CameraTestActivity.class);
							startActivityForResult(myIntent,0);
						}
					}			
				});

				ImageView iskanjeBtn=(ImageView)findViewById(R.id.dodajKarticobtn);
				if(iskanjeBtn!=null)
					iskanjeBtn.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
						    	// Starts a fresh first-page load, replacing the task held in
						    	// getPonudnikiAsync, then updates visibility whether or not the
						    	// device is online.
						    	if(Globals.isOnline(IskanjeActivity.this)){
						    		getPonudnikiAsync = new GetPonudnikiAsync(IskanjeActivity.this,1);
						    		getPonudnikiAsync.execute();
						    	}
                                hasconnection();
							}
				});

                LinearLayout  ll=(LinearLayout)findViewById(R.id.noconnection);
                if(ll!=null)
                    ll.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if(Globals.isOnline(IskanjeActivity.this)){
                                getPonudnikiAsync = new GetPonudnikiAsync(IskanjeActivity.this,1);
                                getPonudnikiAsync.execute();
                            }
                            hasconnection();
                        }
                    });
		}
	}

    private void hasconnection() {
        // Chooses between the list and the no-connection panel from a single online check.
        // INVISIBLE keeps the hidden view's space, and the null checks let layouts that lack
        // either view pass. The progress dialog is shown and dismissed within this same call.
        final NoTextProgressDialog pd = NoTextProgressDialog.show(IskanjeActivity.this, "", "", true);

        if(Globals.isOnline(IskanjeActivity.this)){
            ListView lv=(ListView)findViewById(R.id.iskanjePonudnikovListView);
            if(lv!=null)
                lv.setVisibility(View.VISIBLE);
            LinearLayout  ll=(LinearLayout)findViewById(R.id.noconnection);
            if(ll!=null)
                ll.setVisibility(View.INVISIBLE);
        }else{
            ListView lv=(ListView)findViewById(R.id.iskanjePonudnikovListView);
            if(lv!=null)
                lv.setVisibility(View.INVISIBLE);
            LinearLayout  ll=(LinearLayout)findViewById(R.id.noconnection);
            if(ll!=null)
                ll.setVisibility(View.VISIBLE);
        }

        pd.dismiss();
    }
	
	@Override
	protected void onResume(){
		super.onResume();
		if (Globals.checkUser(IskanjeActivity.this)) {
				// Globals.najdeniPonudniki outlives this activity, so a recreated instance shows
				// the last loaded list without a new request. Each call attaches a new adapter.
				ponudniki=Globals.najdeniPonudniki;
				if (ponudniki != null) {
					izpisiKartice();
				}
				
				// A language change saved in InfoActivity restarts this screen with its own
				// intent. The flag is cleared afterwards so the next resume does not restart
				// again.
				if (Globals.jezikspremenjen) {
					Intent intent = getIntent();
					finish();
					startActivity(intent);
					Globals.jezikspremenjen = false;
				}
		}
	}
	
    private void izpisiKartice(){
	  	  ListView lw = (ListView) findViewById(R.id.iskanjePonudnikovListView);
	  	  // A new endless adapter wraps ponudniki. A clicked position indexes ponudniki directly,
	  	  // which lines up because appended pages go into that same list.
	  	  lw.setAdapter(new EndlessPonudnikiAdapter());
		  lw.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
   	            Intent myIntent = new Intent(v.getContext(), PonudnikDetailActivity.class);
     		        	// The chosen provider travels through globals.tempPonudnik rather than as
     		        	// an intent extra, so it must be set before startActivity.
     		        	globals.tempPonudnik=ponudniki.get(position);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		            	startActivity(myIntent);
   	           
			}

		  });
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
	// Request 0 is the scanner started by the stamp button. Only a RESULT_OK result with a
	// non-null "scanData" string, and a user who passes checkUser, goes on to StemplajAsync.
	if(requestCode==0){
		if(resultCode==RESULT_OK){
				String msg = intent.getStringExtra("scanData");
				Izpis.out(msg);
				if(msg!=null){
			        if (Globals.checkUser(this)) {
						StemplajAsync sa=new StemplajAsync(msg, String.valueOf((int) Globals.uporabnik.getId()), this);
						sa.execute();
			        }
				}
		}	
	}
	
	}
    
    
    /**
     * Fetches the first page of providers near Globals.latitude and Globals.longitude behind a
     * cancellable progress dialog. A non-null result is handed to the activity on the UI thread.
     */
    public class GetPonudnikiAsync extends AsyncTask<Void, Void, Void> {
		NoTextProgressDialog progressdialog;
		Context context;
		WebServiceCvetko ws;
		ArrayList<Ponudnik> najdeni;
		/**
		 * Cleared by cancellation, from either the dialog or the task, so that onPostExecute
		 * leaves the list and the shared state untouched.
		 */
		boolean running=true;
		
		public GetPonudnikiAsync(Context context, int page) {
	        this.context=context;
		}

		@Override
		protected void onCancelled(){
            running=false;
			Log.d("getPonudniki", "cancelled");
		}
		
        @Override
        public void onPreExecute() { 		
     		// Cancelling the dialog cancels whichever task getPonudnikiAsync holds at that moment.
     		// That is this task unless a newer load has replaced it.
     		progressdialog = NoTextProgressDialog.show(IskanjeActivity.this, "", "", true,true,new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
		            running=false;
		            getPonudnikiAsync.cancel(true);		
				}
			});
        	
        }	
    	
        @Override
     	protected Void doInBackground(Void... unused){
     	 if(!isCancelled()){
     	   	  		ws=new WebServiceCvetko(context);
     	   	  		// Kept in the task; onPostExecute hands a loaded list to the activity on the UI
     	   	  		// thread, so a failed request leaves the shown list in place.
     	   	  		najdeni=ws.getPonudniki(Globals.latitude, Globals.longitude,1);
     	            // Resetting lastpage to 1 lets the endless adapter request page 2 next: with
     	            // 10 results, 10/10+1 = 2, which differs from 1.
     	            lastpage=1;
     	  	  }
     	 return null;
    	  } 

    	  public void onPostExecute(Void unused) {
    		  // The dialog is dismissed in every case, before the result is checked.
    		  progressdialog.dismiss();
    		  if(running){
	  				if(najdeni!=null){
	  	  				ponudniki=najdeni;
	  	  				Globals.najdeniPonudniki=ponudniki;
	  	  				izpisiKartice();
	    			}else{
	    	  			// A null list means the request failed. The web service's error is shown,
	    	  			// and the earlier list stays in place.
	    	  			ws.error.show(context);
	    			}
    		  }
		  }
    }
    
    /**
     * Binds one provider row: its logo, name and address, one line per card description, its
     * distance, and an add checkbox that starts DodajPonudnikaAsync.
     */
    private class PonudnikiAdapter extends ArrayAdapter<Ponudnik>{

            ArrayList<Ponudnik> items;
            public int id;
            Context context;
            public PonudnikiAdapter(Context context, int textViewResourceId, ArrayList<Ponudnik> items) {
                    super(context, textViewResourceId, items);

                    this.context=context;
                    this.items = items;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                    View v = convertView;
                    // A recycled row arrives with its old content, so each part below is reset for
                    // the new provider.
                    if (v == null) {
                            LayoutInflater vi =
                                ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                            v = vi.inflate(R.layout.iskanjeponudnikov_row, null);
                    }
                    
                    Ponudnik _ponudnik = new Ponudnik(items.get(position));
                    if (_ponudnik != null) 
                    {
                            ImageView iv = (ImageView) v.findViewById(R.id.mojponudniklogotip);
                            // The default image is set first so a recycled row does not keep the
                            // previous provider's logo. The same default, decoded, is passed along
                            // with an 80 by 80 size.
                            iv.setImageResource(R.drawable.privzeto);
                            Globals.bm.loadBitmap(_ponudnik.getLogotip(), iv,80,80,BitmapFactory.decodeResource(context.getResources(), R.drawable.privzeto),_ponudnik);      
                            
                               
                            LinearLayout layout=(LinearLayout)v.findViewById(R.id.linearlayout);
                                                     
                            LinearLayout seznamAkcij=(LinearLayout)v.findViewById(R.id.seznamakcij);
                            
                            
                			// Without this, a recycled row would keep the description lines of
                			// every provider it showed before.
                			seznamAkcij.removeAllViews();

                			TextView ponudnikNaziv=(TextView)v.findViewById(R.id.ponudniknaziv);
                            ponudnikNaziv.setText(_ponudnik.getIme());
                            
                            TextView ponudnikNaslov=(TextView)v.findViewById(R.id.ponudniknaslov);
                            ponudnikNaslov.setText(_ponudnik.getNaslov());
                            

							for(Kartica kartica: _ponudnik.getKartice()){
					              
                					    TextView akcijaTxt=new TextView(getContext());
                					    akcijaTxt.setSingleLine(true);
                					    akcijaTxt.setEllipsize(TextUtils.TruncateAt.END);
                					    akcijaTxt.setTextColor(0xFF00B7C7);
                					    String opis=kartica.getOpis();
                
                					    if(opis!=null){
                							if(opis.contains("|")){
                								// A "a|b" description is shown as buy/get; only the
                								// first two parts are used, and "a|" gets an empty
                								// second part.
                								String[] tmp=opis.split("\\|", -1);
                								opis="Kupi: "+tmp[0]+", Prejmi: "+tmp[1];
                	                            akcijaTxt.setText(opis);
                							}else{
                								// Descriptions without "|" are shown as a dash item.
                								// A null description still adds an empty line.
                								akcijaTxt.setText("- "+kartica.getOpis());
                							}
                					    }
                					    
                					    seznamAkcij.addView(akcijaTxt);
							}
							
							CheckBox plusek=(CheckBox)v.findViewById(R.id.dodajkarticochkbx);
                            // contains compares by equals, and _ponudnik is a newly built object,
                            // so a match depends on Ponudnik's equals. Providers already added
                            // hide the checkbox; others show it unchecked.
                            if(Globals.uporabnik.getPonudniki().contains(_ponudnik)){
                            	plusek.setVisibility(View.INVISIBLE);
                            }else{
                            	plusek.setVisibility(View.VISIBLE);
                            	plusek.setChecked(false);

                            }
                            
                            //Oddaljenost ponudnika
                            TextView oddaljenost=(TextView)v.findViewById(R.id.oddaljenost);
                            if(oddaljenost!=null){	
                            	// Zero stands for an unknown coordinate on either side; then km
                            	// stays 0 and the field is blanked. Distances over 10 are shown
                            	// whole, e.g. 23.7 becomes "23km". Distances up to 10 keep the
                            	// full double, e.g. "3.5km".
                            	double km=0;
                            	if(Globals.latitude!=0 && Globals.longitude!=0 && _ponudnik.latitude!=0 && _ponudnik.longitude!=0){
                            		km=_ponudnik.oddaljenost(Globals.latitude, Globals.longitude);
                            	}
                            	if(km>0 && km>10){
                            		oddaljenost.setText(String.valueOf((int)km)+"km");
                            	}else{
                        			if(km>0){
                        				oddaljenost.setText(String.valueOf(km)+"km");
                        			}else{
                        				oddaljenost.setText("");
                        			}	
                            	}
                            }

                            final CheckBox plusekfinal=plusek;
                            // Created in getView on the UI thread, so it handles its messages
                            // there: a what of 1 hides the checkbox, and any other value unchecks
                            // it.
                            final Handler mHandler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    if (msg.what == 1) {
                                        plusekfinal.setVisibility(View.INVISIBLE);
                                    } else {
                                        plusekfinal.setChecked(false);
                                    }
                                    super.handleMessage(msg);
                                }
                            };
                            plusek.setOnClickListener(new View.OnClickListener(){
 								@Override
 								public void onClick(View v) {
 									// Each tap starts a new DodajPonudnikaAsync for this row's
 									// provider, with the row's handler for the outcome.
 									DodajPonudnikaAsync dodajPonudnika=new DodajPonudnikaAsync(IskanjeActivity.this,_ponudnik,mHandler);
 									dodajPonudnika.execute();
 								}
 							});
                            

                    }
                    return v;

            }

    }
 
  
	private int mLastOffset=10;
	/**
	 * The last page requested. It is static, so every adapter and activity instance shares it, and
	 * each first-page load resets it to 1.
	 */
	static int lastpage=1;
	
	
	
	/**
	 * Adds paging to PonudnikiAdapter. cacheInBackground fetches the next page into tempList, and
	 * appendCachedData moves those items into the wrapped adapter. getPendingView supplies a
	 * spinning loading row.
	 */
	class EndlessPonudnikiAdapter extends EndlessAdapter {
		private RotateAnimation rotate=null;
		
		ArrayList<Ponudnik> tempList=new ArrayList<Ponudnik>();

		EndlessPonudnikiAdapter() {
			super(new PonudnikiAdapter(IskanjeActivity.this, R.layout.iskanjeponudnikov_row,ponudniki));
			
			// One full turn around the view's centre every 600 ms, restarting without end.
			rotate=new RotateAnimation(0, 360,
										RotateAnimation.RELATIVE_TO_SELF, 0.5f,
										RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(600);
			rotate.setRepeatMode(RotateAnimation.RESTART);
			rotate.setRepeatCount(RotateAnimation.INFINITE);
		}
		
		@Override
		protected View getPendingView(ViewGroup parent) {
			View row=((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.iskanjeponudnikov_loading_row, null);
			
			View child=row.findViewById(R.id.throbber);
			
			child.startAnimation(rotate);
			
			Log.d("IskanjeActivity","getPendingView");
			
			return(row);
		}

		@Override
		protected boolean cacheInBackground() {
			tempList.clear();
			int page;
			// No list yet means nothing has loaded, so fetching starts at page 1.
			if(ponudniki==null){
				page=1;
			}else{
				// Pages hold BATCH_SIZE (10) items, so the next page is size/10 + 1, e.g. 23 items give
				// page 3; a partial page gives the same number as the last full one.
				page=getWrappedAdapter().getCount()/BATCH_SIZE+1;
			}

			boolean result;
			// Getting the same page twice means the last page was short. After 10 items, page 2 is
			// fetched; if it brings 7, the count of 17 gives page 2 again and no request is made.
			// An empty page also returns false.
			if(page==lastpage){
				result=false;
			}else{
				lastpage=page;
	  	  		WebServiceCvetko ws=new WebServiceCvetko(IskanjeActivity.this);
	  	  		tempList=ws.getPonudniki(Globals.latitude, Globals.longitude,page);
	  	  		// a failed request yields no list; treat it as an empty page
	  	  		if(tempList==null){
	  	  			tempList=new ArrayList<Ponudnik>();
	  	  		}
	  	  		Log.d("page", String.valueOf(page));
				result=(tempList.size()>0);
			}
			return(result);
		}
		
		@Override
		protected void appendCachedData() {
			// ArrayAdapter.add writes into its backing list, ponudniki, and by default notifies
			// the ListView of each change.
			ArrayAdapter<Ponudnik> arrAdapterNew=(ArrayAdapter<Ponudnik>)getWrappedAdapter();
			int listLen=tempList.size();
			for(int i = 0; i < listLen; i++){
				arrAdapterNew.add(tempList.get(i));
			}
			
		}

	}

}
