/*
 * Builds a four-tab information screen and wires each of its views to an action: the tutorial,
 * browser pages, an email chooser, the phone dialer, and a return to ZacetniActivity for login or
 * logout. onCreate reads the static login state in Globals to decide which of the login and logout
 * buttons is shown, or opens ZacetniActivity and finishes when nobody is logged in. A language
 * spinner lists Globals.jeziki. Saving a choice passes a three-letter code to
 * Globals.updateLanguage, raises Globals.jezikspremenjen for other screens, and restarts this
 * activity through reload.
 */
package com.teltebex.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InfoActivity extends Activity{
	
	ArrayList<Ponudnik> mojiPonudniki;
	/**
	 * Assigned in onCreate before any addTab call, since addTab builds every spec from this field.
	 */
	TabHost tabHost;
    ProgressDialog pd;
    Globals globals;
    
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iscreen);	

		globals=(Globals)getApplicationContext();
       
		Button tutorialbtn=(Button)findViewById(R.id.tutorialbtn);
		tutorialbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				Intent myIntent = new Intent(v.getContext(), TutorialActivity.class);
				startActivity(myIntent);
			}
		});
		
		TextView splosnibtn=(TextView)findViewById(R.id.splosnipogojibtn);
		splosnibtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    Uri uriUrl = Uri.parse("http://www.company.example/tos.php");
		        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		        startActivity(launchBrowser);
			}
			
		});
		// Underlines the whole existing label in place, with a span from 0 to its length, so it
		// reads as a link.
		SpannableString content = new SpannableString(splosnibtn.getText().toString());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		splosnibtn.setText(content);
		
		
        ImageView fbicon=(ImageView)findViewById(R.id.fbicon);
        ImageView twicon=(ImageView)findViewById(R.id.twicon);
        fbicon.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) { 
			    Uri uriUrl = Uri.parse("https://www.facebook.com/exampleapp");
		        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		        startActivity(launchBrowser);	
			}
        });
        
        twicon.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) { 
			    Uri uriUrl = Uri.parse("https://twitter.com/exampleapp");
		        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		        startActivity(launchBrowser);				
			}
        });
		
		tabHost = (TabHost)findViewById(R.id.tabhost);
	    // TabHost.setup() must run before tabs are added when the host comes from findViewById
	    // rather than from a TabActivity.
	    tabHost.setup();
	    tabHost.getTabWidget().setBackgroundResource(R.drawable.imeni);
		
        // Tabs appear in call order. Each pairs a tag with an icon, the id of a content view
        // already in this layout, and a localized title.
        addTab("First", R.drawable.user, R.id.tab1,getString(R.string.profil));
        addTab("Second", R.drawable.vprasaj,R.id.tab2,getString(R.string.pomoc));
	       addTab("Third", R.drawable.iikonameni, R.id.tab3,getString(R.string.nastavitve));
	       addTab("Fourth", R.drawable.ivimeniju, R.id.tab4,getString(R.string.kontakt));
	    tabHost.getTabWidget().setStripEnabled(false);
        
       TextView www=(TextView)findViewById(R.id.wwwtextview);
       www.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							   Uri uriUrl = Uri.parse("http://www.company.example/");
							   Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
							   startActivity(launchBrowser);	
						}
       });
       SpannableString content1 = new SpannableString("www.company.example");
       content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
       www.setText(content1);
       
       
       TextView zapodjetja=(TextView)findViewById(R.id.linkzapodjetja);
       zapodjetja.setOnClickListener(new View.OnClickListener(){
    	   
			@Override
			public void onClick(View v) {
				   Uri uriUrl = Uri.parse("http://www.company.example/podjetja.php");
				   Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				   startActivity(launchBrowser);		
			}
       });
       
       SpannableString contentzapodjetja = new SpannableString(getString(R.string.vpeljitepodjetje));
       contentzapodjetja.setSpan(new UnderlineSpan(), 0, contentzapodjetja.length(), 0);
       zapodjetja.setText(contentzapodjetja);
       
       
       
       TextView email=(TextView)findViewById(R.id.emailtextview);
       email.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
				    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				    String[] aEmailList = { "info@company.example" };

				    // EXTRA_EMAIL takes an array of addresses. The subject starts empty, and the
				    // chooser lets the user pick the sending app.
				    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
				    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");						    
				    emailIntent.setType("plain/text");

				    startActivity(Intent.createChooser(emailIntent, getString(R.string.posljitesporocilo))); 
				}
       });
       
       TextView telefon=(TextView)findViewById(R.id.telefonskatextview);
       telefon.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The number dialled is whatever text the tapped view shows. ACTION_DIAL only
					// fills in the dialer and places no call.
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", ((TextView) v).getText().toString(), null)));
				}
       });
       
       

      Button prijavabtn=(Button)findViewById(R.id.prijavabtn);
      prijavabtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(InfoActivity.this,ZacetniActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); 
				startActivity(myIntent);
			}
      });
      
 	  Button odjavabtn=(Button)findViewById(R.id.odjavabtn);
      odjavabtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				    Intent myIntent = new Intent(InfoActivity.this,ZacetniActivity.class);
				    // NEW_TASK together with CLEAR_TASK replaces the whole task, so back cannot
				    // return here. finish also closes this instance at once.
				    myIntent.putExtra("odjava", true);
				    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(myIntent);
				    finish();
			}
      });
      
      TextView versionTxt=(TextView)findViewById(R.id.verzija);
      // The version text comes from the instance field of the Globals application object, while
      // the login checks below use static fields.
      versionTxt.setText(globals.verzija);
      
      // When logged in, shows the user's email and swaps visibility so that only the logout button
      // can be seen.
      if(Globals.prijavljen){
			((TextView)findViewById(R.id.prijavljenistetxt)).setText(getText(R.string.prijavljenistekot));
		    ((TextView)findViewById(R.id.emailtxt)).setText(Globals.uporabnik.getEmail());  
		    prijavabtn.setVisibility(View.INVISIBLE);
		    odjavabtn.setVisibility(View.VISIBLE);
	    }else{
	    	Intent myIntent = new Intent(this,ZacetniActivity.class);
			startActivity(myIntent);
			finish();		    	
	    }
      
      //Izbira jezika
		int spinner_selection = 0;
		spinner = (Spinner) findViewById(R.id.spinner1);
		List<String> list = new ArrayList<String>();
		
        // Spinner entries follow the iteration order of Globals.jeziki; the language in use is
        // the one selected.
        for (Map.Entry<String, String> jezik: Globals.jeziki.entrySet()) {
        	if (jezik.getKey().equals(getResources().getConfiguration().locale.getISO3Language()))
        		spinner_selection = list.size();
        	list.add(jezik.getValue());
        }
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		spinner.setSelection(spinner_selection);
		Button shranijezikbtn = (Button) findViewById(R.id.shranijezik);
		shranijezikbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Maps the displayed name back to a code. The three checks are independent, and a
				// name matching none leaves the language as it was, while the flag and the reload
				// still happen.
				if (String.valueOf(spinner.getSelectedItem()).equals("English")) {
					Globals.updateLanguage(getApplicationContext(), "eng");
				}
				if (String.valueOf(spinner.getSelectedItem()).equals("Slovenščina")) {
					Globals.updateLanguage(getApplicationContext(), "slv");
				}
				if (String.valueOf(spinner.getSelectedItem()).equals("Deutsch")) {
					Globals.updateLanguage(getApplicationContext(), "deu");
				}
				// IskanjeActivity.onResume reads this flag to restart itself and then clears it.
				Globals.jezikspremenjen=true;
				reload();
			}
		});
      
	}
	
	/**
	 * Read inside the save button's listener, which is why it is a field rather than a local.
	 */
	Spinner spinner;	
	 
	/**
	 * Restarts this screen with the intent that launched it, so onCreate rebuilds every view. Zero
	 * transitions around finish and start, plus FLAG_ACTIVITY_NO_ANIMATION, make the swap happen
	 * without animation.
	 */
	public void reload() {
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		finish();

		overridePendingTransition(0, 0);

		startActivity(intent);
	}
	
    /**
     * Adds one tab whose indicator is a custom view; the icon and the title are found by id inside
     * the inflated indicator. The tab's content is the existing view with id targetId. Inflating
     * against the TabWidget with attachToRoot false gives the view layout params from that parent,
     * while leaving tabHost.addTab to attach it.
     */
    private void addTab(String tag, int drawableId, int targetId,String title) {

        final TabHost.TabSpec spec = tabHost.newTabSpec(tag);
        
        final View tabIndicator = LayoutInflater.from(this).inflate(
                R.drawable.tab_indicator, tabHost.getTabWidget(), false);
        
        final ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
        icon.setImageResource(drawableId);
        
        final TextView _title = (TextView) tabIndicator.findViewById(R.id.title);
        _title.setText(title);
 
        spec.setIndicator(tabIndicator);
        spec.setContent(targetId);
        tabHost.addTab(spec);
        
    }
}
