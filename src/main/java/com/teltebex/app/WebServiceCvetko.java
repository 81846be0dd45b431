/*
 * Client for a JSON web service reached by form-encoded HTTP POSTs, plus an offline path that
 * checks scanned codes and records them in the local database. The constructor resolves the base
 * URL, either from the value cached in Globals or by fetching a JSON config. Every request method
 * then goes through doPost, which appends an action name to that base, sends the body through
 * realDoPost and returns the response trimmed to its JSON part. The request methods turn that JSON
 * into int arrays, Object arrays, Uporabnik, Ponudnik or lists, using the private parse helpers to
 * build Ponudnik and Kartica objects. Most of them report failure by returning null or false and
 * writing a code and a localized message into the shared error field rather than throwing. The
 * url, conn, responsestring and error fields are shared across calls, so calls on one instance
 * must not overlap.
 */
package com.teltebex.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebServiceCvetko {

	/**
	 * Holds the code and message of the latest failure. Methods write it only on failure paths, so
	 * a successful call leaves the previous failure in place and callers must check the return
	 * value first.
	 */
	Error error;
	/**
	 * Connection opened by realDoPost and then read and disconnected by doPost. It passes between
	 * them through this field, so the two must run in that order on the same instance.
	 */
	HttpURLConnection conn;
	private Context context;
	/**
	 * Target of the next request. doPost sets it before realDoPost opens it, and getUrlFromConfig
	 * points it at the config address.
	 */
	URL url;
	HttpResponse response;
	/**
	 * Last trimmed response body. Each request method overwrites it before parsing it.
	 */
	String responsestring;
	private Globals globals;
    /**
     * Key whose value in the config JSON becomes the base URL.
     */
    private String MODE="server";
	/**
	 * Base address, ending in a slash, that action names are appended to. If the config fetch
	 * fails it stays empty, so the request URL is just the action name. URL then throws for the
	 * missing protocol, and every call reports code -1 until a new instance fetches the config
	 * again.
	 */
	private String _URL = "";
	/**
	 * Config location, taken from the teltebex.config system property when set, otherwise the
	 * built-in default.
	 */
	private String CONFIG_URL = System.getProperty("teltebex.config", "http://config.example:80/config/config.cnf");
	/**
	 * Set to -1 by doPost when reading a response fails.
	 */
	private int PostCallError = 0;
	ProgressDialog pd;
	int repeat = 0;
	/**
	 * Requires a context whose getApplicationContext() is a Globals instance, or the cast throws.
	 * When no base URL is cached, it blocks on a network fetch of the config. The localized
	 * messages are loaded once here, so the failure paths can assign them without a context
	 * lookup.
	 */
	WebServiceCvetko(Context c){
		context = c;
		globals = ( (Globals)context.getApplicationContext());
		error = new Error();
		if (globals.WEBSERVICE_URL.length() < 1){
			getUrlFromConfig();
		}else{
			_URL = globals.WEBSERVICE_URL;
		}
		preveriteinternet = c.getString(R.string.preveriteinternet);
		poteklacasovnaomejitev = c.getString(R.string.poteklacasovnaomejitev);
		prislojedonapake = c.getString(R.string.prislojedonapake);
		neveljavnaqr = c.getString(R.string.neveljavnaqr);
		potrebeninternet = c.getString(R.string.potrebeninternet);
		vnesiteveljavenemail = c.getString(R.string.vnesiteveljavenemail);
		minimalnadolzinagesla = c.getString(R.string.minimalnadolzinagesla);
		gesliseneujemata = c.getString(R.string.gesliseneujemata);
		prislojedonapakeprijava = c.getString(R.string.prislojedonapakeprijava);
		neaktivnaakcija = c.getString(R.string.neaktivnaakcija);
		zeuporabljenemail = c.getString(R.string.zeuporabljenemail);
	}

    /**
     * Reads the whole config response, joining its lines without separators, and parses it as a
     * JSON object. It takes the string under MODE and adds a slash, so a value X becomes X/. The
     * result is cached in Globals so later instances skip this fetch. Any failure is only printed,
     * leaving _URL and the cache unchanged, so the next construction tries again.
     */
    private void getUrlFromConfig(){
		try{
			url = new URL(CONFIG_URL);
			// Bypasses any system proxy, as realDoPost also does.
			conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
			String response = "";
			Scanner inStream = new Scanner(conn.getInputStream());
			while(inStream.hasNextLine())
				response += (inStream.nextLine());
			inStream.close();
			JSONObject json = new JSONObject(response);
			_URL = json.getString(MODE)  + "/";
			globals.WEBSERVICE_URL = _URL;
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}
	

    String preveriteinternet;
    String poteklacasovnaomejitev;
    String prislojedonapake;
    String neveljavnaqr;
    String potrebeninternet;
    String vnesiteveljavenemail;
    String minimalnadolzinagesla;
    String gesliseneujemata;
    String prislojedonapakeprijava;
    String neaktivnaakcija;
    String zeuporabljenemail;
    
    /**
     * Opens url, sets a form content type and a 5000 ms connect timeout, then writes the
     * already-encoded body. Closing the writer ends the request body. It does not read the
     * response, leaving conn for doPost to read. A connect timeout surfaces as
     * SocketTimeoutException, which drives doPost's single retry. It returns true whenever it does
     * not throw.
     */
    public boolean realDoPost(String _param) throws SocketTimeoutException, IOException{
        conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setConnectTimeout(5000);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        PrintWriter out = new PrintWriter(conn.getOutputStream());
        out.print(_param);
        out.close();
        return true;
    }

	/**
	 * Sends data as a form body to the base URL plus action and returns the response from its
	 * first '{' on, with every </string> tag removed. A body wrapped as <string>{...}</string>
	 * thus comes back as the bare JSON. A response without '{' makes substring throw. That and any
	 * other read failure sets PostCallError, is printed and is rethrown, so each caller can map it
	 * to an error code.
	 */
	public String doPost(Map<String, String> data, String action) throws ClientProtocolException, IOException, Exception {
		long poststart = SystemClock.uptimeMillis();
		long timeConnDiff;
		url = new URL(_URL + action);
		String _param = "";
		// For a non-null map, each pair becomes key=value& with the value URL-encoded as UTF-8, in
		// HashMap iteration order. For example {email: a b} gives email=a+b&, keeping the trailing
		// ampersand. An empty map posts an empty body.
		if (data != null || !data.isEmpty()){
		    Iterator<String> itKeys = data.keySet().iterator();
		    while (itKeys.hasNext()) {
		        String key = itKeys.next();
		        String value = data.get(key);
		        _param +=  key + "=" + URLEncoder.encode(value, "UTF-8") + "&";
		    }
            long timerConn = SystemClock.uptimeMillis();
            // A connect timeout is retried exactly once. A second timeout propagates to the
            // caller, which reports it as code 1.
            try {
                realDoPost(_param);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                realDoPost(_param);
            }
            timeConnDiff = SystemClock.uptimeMillis() - timerConn;
		}
		InputStream is;
		try{
			long timerGetInputStram = SystemClock.uptimeMillis();
			// getInputStream waits for the reply. An HTTP error status makes it throw, which lands
			// in the catch below.
			is=conn.getInputStream();
			timeConnDiff = SystemClock.uptimeMillis() - timerGetInputStram;
			long timerReadStream = SystemClock.uptimeMillis();
			StringBuilder total = new StringBuilder();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
		    while ((line = rd.readLine()) != null) {
		        total.append(line);
		    }
			responsestring = total.toString();
			responsestring=responsestring.substring(responsestring.indexOf("{"));
			responsestring=responsestring.replace("</string>", "");
			timeConnDiff = SystemClock.uptimeMillis() - timerReadStream;
            Log.d("doPost", action);
            Log.d("doPost :: responseString", responsestring);
			return responsestring;
		}
		catch(Exception e){
			PostCallError = -1;
			e.printStackTrace();
			throw e;
		}finally{
			// Runs on success and on failure, after the body is read or the exception is recorded.
			conn.disconnect();
			long timerDisconnect = SystemClock.uptimeMillis();
			timeConnDiff = SystemClock.uptimeMillis() - timerDisconnect;

			long timePostCall = SystemClock.uptimeMillis() - poststart;

		}
	}
	
	/**
	 * The \A delimiter matches only at the start of input, so the first token is the whole stream.
	 * An empty stream yields an empty string.
	 */
	public static String convertStreamToString(java.io.InputStream is) {
	    java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
	    return s.hasNext() ? s.next() : "";
	}
	
	/**
	 * Posts the two ids without a scanned code. On success it returns the four integers from data
	 * in the order idposlovalnice, idakcija, stevilotock, kodaunovcitve. It returns null with
	 * error set in these cases: offline (code 0), timeout (1), other send failure (-1), server
	 * failure (the server's errorcode, with a distinct message only for 20) and a malformed
	 * response (0).
	 */
	public int[] sprostiBrezSkeniranja(String idkupec,String idakcija){
		int vse[]=null;
		Map<String, String> data = new HashMap<String, String>();
		try{
			if (!Globals.isOnline(context)){
				error.code = "0";
				error.msg = preveriteinternet;
			}else{	
				data.put("idKupcaStr",idkupec);
				data.put("idAkcijeStr",idakcija);
				try{
					responsestring = doPost(data, "sprostiBrezSkeniranja");
				}catch (SocketTimeoutException e) {
					error.code = "1";
					error.msg = poteklacasovnaomejitev;
					return vse;
				}catch (Exception e){
					error.code = "-1";
					error.msg = prislojedonapake;
					return vse;
				}
				Log.d("responseString", responsestring);
				JSONObject json = new JSONObject(responsestring);
				if (json.getBoolean("success")){
					JSONObject jsonData = json.getJSONObject("data");
					vse = new int[]{	jsonData.getInt("idposlovalnice"),
										jsonData.getInt("idakcija"),
										jsonData.getInt("stevilotock"),
										jsonData.getInt("kodaunovcitve")
								   };	
				}else{
					error.code = json.getString("errorcode");
					if (error.code.equals("20"))
						error.msg = neaktivnaakcija;
					else
						error.msg = neveljavnaqr;
				}
			}
		}catch (Exception e){
			error.code = "0";
			error.msg = prislojedonapake;
		}
		return vse;
	}
	
	/**
	 * Same flow as sprostiBrezSkeniranja, but it sends the scanned data to the Sprosti action and
	 * returns only the first three integers. A missing key in data makes getInt throw and ends in
	 * code 0.
	 */
	public int[] sprosti(String scan,String idkupec){
		int vse[]=null;
		Map<String, String> data = new HashMap<String, String>();
		try{
			if (!Globals.isOnline(context)){
				error.code = "0";
				error.msg = preveriteinternet;
			}else{	
				data.put("idKupcaStr",idkupec);
				data.put("scanDataStr",scan);
				try{
					responsestring = doPost(data, "Sprosti");
				}catch (SocketTimeoutException e) {
					error.code = "1";
					error.msg = poteklacasovnaomejitev;
					return vse;
				}catch (Exception e){
					error.code = "-1";
					error.msg = prislojedonapake;
					return vse;
				}
				Log.d("responseString", responsestring);
				JSONObject json = new JSONObject(responsestring);
				if (json.getBoolean("success")){
					JSONObject jsonData = json.getJSONObject("data");
					vse = new int[]{	jsonData.getInt("idposlovalnice"),
										jsonData.getInt("idakcija"),
										jsonData.getInt("stevilotock")
								   };	
				}else{
					error.code = json.getString("errorcode");
					if (error.code.equals("20"))
						error.msg = neaktivnaakcija;
					else
						error.msg = neveljavnaqr;
				}
			}
		}catch (Exception e){
			error.code = "0";
			error.msg = prislojedonapake;
		}
		return vse;
	}
	
	/**
	 * Checks a scanned code locally, stores it through DatabaseHandler and returns the resulting
	 * count without contacting the server. A code without '#' is treated as Base64 and decoded
	 * first. The stored hit keeps the text as scanned, not the decoded form. It returns null with
	 * code -2 (undecodable), -3 (fewer than seven '#' fields or a non-integer field) or -4 (a
	 * repeat of a single-use code). It also returns null, without setting error, when the store is
	 * known but the card is not.
	 */
	public Object[] stemplajOffline(String scan, String id_kupec){
		String originalScan = scan;
		String[] data;
		Object[] ret;
		int id_prodajalec, id_akcija, cilj_akcije, stevilo_hitov;
		String nazivProdajalca;
		if (!scan.contains("#")){
			try{
				scan = new String(Base64.decode(scan, Base64.DEFAULT));
			}catch(Exception e){
				error.code = "-2";
				error.msg = neveljavnaqr;
				return null;
			}
		}
		try{
			// Example: 12#5#0#987#Name#10#2 gives store 12, card 5, field 2 = 0, field 3 = 987,
			// name Name, target 10 and 2 hits. A missing index throws
			// ArrayIndexOutOfBoundsException and a bad number throws NumberFormatException; both
			// map to -3.
			data = scan.split("#");
			/*==0== id_poslovalnice */
			/*==1== id_akcija */
			/*==3== id_transakcije */
			/*==4== naziv_poslovalnice */
			/*==5== skupno st. hitrih okrogov */
			/*==6== st. hitrih dodeljenih*/
			id_prodajalec = Integer.valueOf(data[0]);
			id_akcija = Integer.valueOf(data[1]);
			nazivProdajalca = data[4];
			cilj_akcije = Integer.valueOf(data[5]);
			stevilo_hitov = Integer.valueOf(data[6]);
		}catch(Exception e){
			error.code = "-3";
			error.msg = neveljavnaqr;
			return null;
		}
		DatabaseHandler dh = new DatabaseHandler(context);
		// Fields 2 and 3 exist here because index 6 was already read. When field 2 is "0", the
		// pair of card id and field 3 may be used once, so a pair already known to obstajaUnique
		// rejects the scan. Any other value of field 2 allows repeats.
		if (data[2].equals("0") /* uposteva podatek o pozenem zetonu kbr lahko samo 1x stemplas */){
			if (dh.obstajaUnique(String.valueOf(id_akcija),data[3])){
				error.code = "-4";
				error.msg = neveljavnaqr;
				dh.close();
				return null;
			}
		}
		// The hit is recorded before the result is built, so it stays stored even if the method
		// then returns null.
		dh.addHit(originalScan, id_akcija, id_kupec, data[3]);
		Uporabnik uporabnik = dh.getUporabnik();
		uporabnik.setPonudniki(dh.getAllPonudniki());
		// When the user has no stores loaded, or this store is missing locally, the method returns
		// a new Ponudnik holding one Kartica as the fourth element for the caller to use. That
		// Kartica has the code's target and hit count, and the third element is just the code's
		// hit count.
		if (uporabnik.getPonudniki() == null || dh.getPonudnik(id_prodajalec) == null)
			/* ce ni uporabnik v bazi osnovni, nima se prodajalcev in */
			/* ali pa nima tega prodajalca v bazi */
			{
			  Kartica kartica = new Kartica(id_akcija, "", cilj_akcije, stevilo_hitov, id_prodajalec, "", "");
			  Ponudnik ponudnik = new Ponudnik(id_prodajalec, nazivProdajalca, null);
			  ponudnik.kartice.add(kartica);
			  dh.close();
			  ret = new Object[]{id_prodajalec, id_akcija,stevilo_hitov,ponudnik};
			  return ret;
			}
		// For a known card, the third element is its stored stanje plus the new hits: 3 stored and
		// 2 scanned gives 5. No Ponudnik is returned.
		if (dh.getKartica(id_akcija) != null){
			/* ima kartico in je pri prodajalcu */
			  dh.close();
			  ret = new Object[]{id_prodajalec, id_akcija,dh.getKartica(id_akcija).getStanje()+stevilo_hitov,null};
			  return ret;
		}
		dh.close();
		return null;
	}
	
	/**
	 * Sends a scanned code with a caller-supplied date and returns idposlovalnice, idakcija,
	 * stevilotock and a Ponudnik or null. There is no online check, so a missing connection shows
	 * up as a send failure with code 1 or -1.
	 */
	public Object[] stemplajPotrditev(String scan,String idkupec,String datum){
		Map<String, String> data = new HashMap<String, String>();
		Object[] ret = null;
		data.put("idKupcaStr",idkupec);
		data.put("scanDataStr",scan);
		data.put("dateMS",datum);
		try{
			responsestring = doPost(data, "StemplajPotrditev");
		}catch (SocketTimeoutException e) {
			error.code = "1";
			error.msg = poteklacasovnaomejitev;
			return null;
		}catch (Exception e){
			error.code = "-1";
			error.msg = prislojedonapake;
			return null;
		}
		try {
			JSONObject json = new JSONObject(responsestring);
			// data is read before success is checked, so a failure response lacking data lands in
			// the outer catch instead of the else branch. Both paths report -1.
			JSONObject jsonData = json.getJSONObject("data");
			if (json.getBoolean("success")){
				// If the store object under prodajalec is missing or incomplete, parsePonudnik
				// returns null or a later call throws. The result then falls back to the three ids
				// with null in place of the store.
				try{
					JSONObject jsonP = jsonData.getJSONObject("prodajalec");
					Ponudnik ponudnik = parsePonudnik(jsonP);
					JSONArray jsonkartice = jsonP.getJSONArray("akcije");
					ponudnik.addKartice(parseKartice(jsonkartice, ponudnik.id));
					ret = new Object[]{	jsonData.getInt("idposlovalnice"),
							jsonData.getInt("idakcija"),
							jsonData.getInt("stevilotock"),
							ponudnik
					};
				}catch(Exception e){
					ret = new Object[]{	jsonData.getInt("idposlovalnice"),
							jsonData.getInt("idakcija"),
							jsonData.getInt("stevilotock"),
							null
					};
				}
			}else{
				error.code = "-1";
				error.msg = prislojedonapake;
				return null;
			}
		}catch (Exception e){
			error.code = "-1";
			error.msg = prislojedonapake;
		}
		return ret;
	}
	
	/**
	 * Posts the scan and returns the same four-element array as stemplajPotrditev, reading the
	 * store from poslovalnica instead. When offline it sets only error.msg and returns null, so
	 * error.code keeps whatever an earlier call left.
	 */
	public Object[] stemplaj(String scan,String idkupec){
		Object[] ret = null;
		if (!Globals.isOnline(context)){
			error.msg = potrebeninternet;
		}
		else{
		Map<String, String> dataMap = new HashMap<String, String>();
		try{
			dataMap.put("idKupcaStr",idkupec);
			dataMap.put("scanDataStr",scan);
			try{
				responsestring = doPost(dataMap, "Stemplaj");
			}catch (SocketTimeoutException e) {
				error.code = "1";
				error.msg = poteklacasovnaomejitev;
				return ret;
			}catch (Exception e){
				error.code = "-1";
				error.msg = prislojedonapake;
				return ret;
			}
			JSONObject json = new JSONObject(responsestring);
			if (json.getBoolean("success")){
				JSONObject jsonData = json.getJSONObject("data");
				try{
					JSONObject jsonP = jsonData.getJSONObject("poslovalnica");
					Ponudnik ponudnik = parsePonudnik(jsonP);
					JSONArray jsonkartice = jsonP.getJSONArray("akcije");
					ponudnik.addKartice(parseKartice(jsonkartice, ponudnik.id));
					ret = new Object[]{	jsonData.getInt("idposlovalnice"),
							jsonData.getInt("idakcija"),
							jsonData.getInt("stevilotock"),
							ponudnik
					};
				}catch(Exception e){
					ret = new Object[]{	jsonData.getInt("idposlovalnice"),
							jsonData.getInt("idakcija"),
							jsonData.getInt("stevilotock"),
							null
					};
				}
			}else{
				// Server codes 500, 20, 1, 2 and 22 map to the invalid-code message, and any other
				// code maps to the generic one. Either way, the server's own code is kept in
				// error.code.
				error.code = json.getString("errorcode");
				if (error.code.equals("500"))
					error.msg = neveljavnaqr;
				else if (error.code.equals("20"))
					error.msg = neveljavnaqr;
				else if (error.code.equals("1"))
					error.msg = neveljavnaqr;
				else if (error.code.equals("2"))
					error.msg = neveljavnaqr;
				else if (error.code.equals("22"))
					error.msg = neveljavnaqr;
				else
					error.msg = prislojedonapake;
			}
		}catch (Exception e){
			error.code = "-1";
			error.msg = prislojedonapake;
		}}
		return ret;
	}

	/**
	 * Asks the server to drop the customer's link to store p. It returns p on success, or null
	 * with error set. The customer id is held as a double and truncated to int for the request, so
	 * 42.0 is sent as 42.
	 */
	public Ponudnik removeProdajalec(Uporabnik u, Ponudnik p) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("idKupcaStr",String.valueOf((int) u.getId()));
		data.put("idPoslovalniceStr", String.valueOf(p.getId()));
		try{
			responsestring = doPost(data, "OdstraniClanstvoKupcaProdajalcu");
		}catch (SocketTimeoutException e) {
			error.code = "1";
			error.msg = poteklacasovnaomejitev;
			return null;
		}catch (Exception e){
			error.code = "-1";
			error.msg = prislojedonapake;
			return null;
		}
		try{
			JSONObject json = new JSONObject(responsestring);
			// Short-circuiting means errorcode is read only when success is false. A failure
			// response without errorcode throws into code -1.
			if (json.getBoolean("success") || json.getString("errorcode").equals("Nepravilni IDji")){	//ce je izbrisal ali pa je bil ze prej izbrisan -> nepravilen idposlovalnice
				return p;
			}else{
				error.code = json.getString("errorcode");
				error.msg = prislojedonapake;
			}
		}catch (Exception e){
			error.code = "-1";
			error.msg = prislojedonapake;
		}
		return null;
	}

	/**
	 * Links the customer to store p on the server and returns a new Ponudnik parsed from the
	 * response, with its cards, rather than p itself. If the response's store fields are
	 * incomplete, parsePonudnik returns null and the next call throws into code -1.
	 */
	public Ponudnik addProdajalecKupcu(Uporabnik u, Ponudnik p) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("idKupcaStr",String.valueOf((int) u.getId()));
		data.put("idPoslovalniceStr", String.valueOf(p.getId()));
		try{
			responsestring = doPost(data, "DodajClanstvoKupcaProdajalcu");
		}catch (SocketTimeoutException e) {
			error.code = "1";
			error.msg = poteklacasovnaomejitev;
			return null;
		}catch (Exception e){
			error.code = "-1";
			error.msg = prislojedonapake;
			return null;
		}	
		try{
			JSONObject json = new JSONObject(responsestring);
			if (json.getBoolean("success")){
				JSONObject jsonP = json.getJSONObject("data");
				Ponudnik ponudnik = parsePonudnik(jsonP);
				JSONArray jsonkartice = jsonP.getJSONArray("akcije");
				ponudnik.addKartice(parseKartice(jsonkartice, ponudnik.id));
				return ponudnik;
			}else{
				error.code = json.getString("errorcode");
				error.msg = prislojedonapake;
			}
		}catch (Exception e){
			error.code = "-1";
			error.msg = prislojedonapake;
		}
		return null;
	}


	
	/**
	 * Checks input locally before any request: email pattern (code 1), a password of at least 5
	 * characters (code 2) and a matching confirmation (code 3). The password is sent through
	 * Globals.bin2hex. On success the passed-in Uporabnik gets the new id, email and password,
	 * Globals.prijavljen is set, and that same object is returned. Server errorcode 3 gets the
	 * email-in-use message, and a malformed response gives code -.
	 */
	public Uporabnik registracija(Uporabnik uporabnik,String email, String geslo, String geslo2){
		Map<String, String> data = new HashMap<String, String>();
		if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()){
			error.code = "1";
			error.msg = vnesiteveljavenemail;
			return null;
		}
		if (geslo.length() <5){
			error.code = "2";
			error.msg = minimalnadolzinagesla;
			return null;
		}
		if (! (geslo2.contentEquals(geslo)) ){
			error.code = "3";
			error.msg = gesliseneujemata;
			return null;
		}
		data.put("email",email);
		data.put("geslo", Globals.bin2hex(geslo));
		data.put("phoneIdStr",uporabnik.getId_telefon());
		try{
			responsestring = doPost(data, "RegistracijaUporabnika");
		}catch (SocketTimeoutException e) {
			error.code = "1";
			error.msg = poteklacasovnaomejitev;
			return null;
		}catch (Exception e){
			error.code = "-1";
			error.msg = prislojedonapake;
			return null;
		}
		try{
			JSONObject json = new JSONObject(responsestring);
			boolean success = json.getBoolean("success");
			if (success){
				JSONObject jsonData = json.getJSONObject("data");
				uporabnik.setId(jsonData.getDouble("idkupec"));
				uporabnik.setEmail(email);
				uporabnik.setGeslo(geslo2);
				Globals.prijavljen = true;
				return uporabnik;
			}else{
				error.code = json.getString("errorcode");
				if (error.code.equals("3"))
					error.msg = zeuporabljenemail;
				else error.msg = prislojedonapake;
			}
		}catch (Exception e){
			error.code = "-";
			error.msg = prislojedonapake;
		}
		
		return null;
	}
	

	
	/**
	 * Looks up a customer by an identifier that must match the email pattern, sent with this
	 * phone's id taken from a new Uporabnik. On success it returns a user with id, email and an
	 * empty password. Only when poslovalnice is present and non-null does it also attach the
	 * stores, set fb to 1 and set Globals.prijavljen, so a user without that list comes back
	 * unmarked. A server failure clears prijavljen.
	 */
	public Uporabnik getUserDataByFB(String facebookid){
		Map<String, String> data = new HashMap<String, String>();
		Uporabnik uporabnik;
		if (!android.util.Patterns.EMAIL_ADDRESS.matcher(facebookid).matches()){
			error.code = "-1";
			error.msg = prislojedonapake;
			return null;
		}
		data.put("phoneIdStr",new Uporabnik(context).getId_telefon());
		data.put("email", facebookid);
		try{
			uporabnik = new Uporabnik(context);
			ArrayList <Ponudnik> ponudniki = new ArrayList<Ponudnik>();
			try{
				responsestring = doPost(data, "GetKupecByFB");
			}catch (SocketTimeoutException e) {
				error.code = "1";
				error.msg = poteklacasovnaomejitev;
				return null;
			}catch (Exception e){
				error.code = "-1";
				error.msg = prislojedonapake;
				return null;
			}
			JSONObject json = new JSONObject(responsestring);
			boolean success = json.getBoolean("success");
			if (success){
				JSONObject jsonData = json.getJSONObject("data");
				uporabnik.setId(jsonData.getDouble("IDKUPEC"));
				uporabnik.setEmail(jsonData.getString("EMAIL"));
				uporabnik.setGeslo("");
				if (!jsonData.isNull("poslovalnice")){
					JSONArray jsonponudniki = jsonData.getJSONArray("poslovalnice");
					ponudniki = parsePonudniki(jsonponudniki);
					uporabnik.setPonudniki(ponudniki);
					uporabnik.setFb("1");
					Globals.prijavljen = true;
				}
				return uporabnik;
			}else{
				Globals.prijavljen = false;
				error.code = json.getString("errorcode");
				error.msg = prislojedonapake;
			}
			
		}
		catch (Exception e){
			e.printStackTrace();
			error.code = "-1";
			error.msg = prislojedonapake;
		}
		return null;
	}
	
	/**
	 * Checks the email pattern and the 5-character minimum, then sends the email and the bin2hex
	 * password. It builds the user like getUserDataByFB but keeps the plain password on it. A
	 * rejected login sets only error.msg and clears Globals.prijavljen, leaving error.code
	 * unchanged.
	 */
	public Uporabnik getUserDataByLogin(String username, String password){
		Map<String, String> data = new HashMap<String, String>();
		Uporabnik uporabnik;
		if (!android.util.Patterns.EMAIL_ADDRESS.matcher(username).matches()){
			error.code = "1";
			error.msg = vnesiteveljavenemail;
			return null;
		}
		if (password.length() <5){
			error.code = "2";
			error.msg = minimalnadolzinagesla;
			return null;
		}
		data.put("email",username);
		data.put("geslo", Globals.bin2hex(password));
		try{
			uporabnik = new Uporabnik(context);
			ArrayList <Ponudnik> ponudniki = new ArrayList<Ponudnik>();
			try{
				responsestring = doPost(data, "GetKupecByEmail");
			}catch (SocketTimeoutException e) {
				error.code = "1";
				error.msg = poteklacasovnaomejitev;
				return null;
			}catch (Exception e){
				error.code = "-1";
				error.msg = prislojedonapake;
				return null;
			}
			JSONObject json = new JSONObject(responsestring);
			boolean success = json.getBoolean("success");
			if (success){
				JSONObject jsonData = json.getJSONObject("data");
				uporabnik.setId(jsonData.getDouble("IDKUPEC"));
				uporabnik.setEmail(jsonData.getString("EMAIL"));
				uporabnik.setGeslo(password);
				if (!jsonData.isNull("poslovalnice")){
					JSONArray jsonponudniki = jsonData.getJSONArray("poslovalnice");
					ponudniki = parsePonudniki(jsonponudniki);
					uporabnik.setPonudniki(ponudniki);
					Globals.prijavljen = true;
				}
				return uporabnik;
			}else{
				Globals.prijavljen = false;
				error.msg = prislojedonapakeprijava;
			}
			
		}
		catch (Exception e){
			error.code = "-1";
			error.msg = prislojedonapake;
		}
		return null;
	}
	
	
	/**
	 * Requests a password reset for a valid email, with an empty language code. Timeouts and send
	 * failures are not told apart here: any exception sets only error.msg and the method returns
	 * false.
	 */
	public boolean resetpass(String username){
		Map<String, String> data = new HashMap<String, String>();
		if (!android.util.Patterns.EMAIL_ADDRESS.matcher(username).matches()){
			error.code = "1";
			error.msg = vnesiteveljavenemail;
			return false;
		}
		data.put("email",username);
		data.put("langCode","");
		try {
			responsestring = doPost(data, "ResetirajGeslo");
			JSONObject json = new JSONObject(responsestring);
			boolean success = json.getBoolean("success");
			if (success){
				return true;
			}
			else{
				error.code = "-1";
				error.msg = prislojedonapakeprijava;
			}
		}
		catch (Exception e){
			error.msg = prislojedonapake;
		}
		return false;
	}
	
	/**
	 * Fetches one page of stores near the given coordinates, with stran as the page number, and
	 * returns them through parsePonudniki. The result is null on any failure, including one
	 * malformed store anywhere in the page. Stores without cards are left out.
	 */
	public ArrayList<Ponudnik> getPonudniki(double latitude, double longtitude,int stran){
		ArrayList<Ponudnik> ponudniki = null;
		Map<String, String> data = new HashMap<String, String>();
		data.put("latitudeStr", String.valueOf(latitude));
		data.put("longtitudeStr", String.valueOf(longtitude));
		data.put("page", String.valueOf(stran));
		try{
			responsestring = doPost(data, "GetNajbljizjeProdajalcePage");
		}catch (SocketTimeoutException e) {
			error.code = "1";
			error.msg = poteklacasovnaomejitev;
			return null;
		}catch (Exception e){
			error.code = "-1";
			error.msg = prislojedonapake;
			return null;
		}
		try {
			JSONObject json = new JSONObject(responsestring);
			boolean success = json.getBoolean("success");
			if (success){
				JSONArray jsonData = json.getJSONArray("data");
				ponudniki = parsePonudniki(jsonData);
				
			}
			else{
				error.code = json.getString("errorcode");
				error.msg = prislojedonapake;
			}
		}
		catch (Exception e){
			error.code = "-";
			error.msg = prislojedonapake;
		}
		return ponudniki;
	}
	
	/**
	 * Identifies the customer by phone id, also sending the current time in milliseconds since the
	 * epoch as datum. On success it returns the user with empty email and password, attaching
	 * stores only when poslovalnice is non-null. It does not change Globals.prijavljen.
	 */
	public Uporabnik getUserDataByPhoneId(String phoneid){
		Uporabnik uporabnik;
		Map<String, String> data = new HashMap<String, String>();
		data.put("phoneIdStr",phoneid);
		Date date = new Date();
		data.put("datum",String.valueOf(date.getTime()));
		try{
			uporabnik = new Uporabnik(context);
			ArrayList <Ponudnik> ponudniki = new ArrayList<Ponudnik>();
			try{
				responsestring = doPost(data, "GetKupecByPhone");
			}catch (SocketTimeoutException e) {
				error.code = "1";
				error.msg = poteklacasovnaomejitev;
				return null;
			}catch (Exception e){
				error.code = "-1";
				error.msg = prislojedonapake;
				return null;
			}
			Log.d("responseString", responsestring);
			JSONObject json = new JSONObject(responsestring);
			boolean success = json.getBoolean("success");
			if (success){
				JSONObject jsonData = json.getJSONObject("data");
				uporabnik.setId(jsonData.getDouble("IDKUPEC"));
				uporabnik.setEmail("");
				uporabnik.setGeslo("");
				if (!jsonData.isNull("poslovalnice")){
					JSONArray jsonponudniki = jsonData.getJSONArray("poslovalnice");
					ponudniki = parsePonudniki(jsonponudniki);
					uporabnik.setPonudniki(ponudniki);
					return uporabnik;
				}
				else
					return uporabnik;
			}
			else{
				error.code = json.getString("errorcode");
				error.msg = prislojedonapake;return null;
			}
		}
		catch (Exception e){
			error.code = "-1";
			error.msg = prislojedonapake;
		}
		return null;
	}
	
	/**
	 * Builds a Ponudnik from the upper-case keys. The first ten are required; a missing one leaves
	 * p null, so the method returns null. WWW, EMAIL, TELEFON and FBSTRAN default to empty text
	 * when absent or null.
	 */
	private Ponudnik parsePonudnik(JSONObject jsonP){
		Ponudnik p = null;
		try{
		p = new Ponudnik(jsonP.getInt("IDPOSLOVALNICA"),
						 jsonP.getString("NAZIV"),
						 jsonP.getDouble("LATITUDE"),
						 jsonP.getDouble("LONGITUDE"),
						 jsonP.getString("LOGOURL"),
						 jsonP.getString("NASLOV"),
						 jsonP.getString("POSTNASTEVILKA"),
						 jsonP.getString("KRAJ"),
						 jsonP.getString("DRZAVA"),
						 jsonP.getString("OPIS"),
						 jsonP.isNull("WWW")?"":jsonP.getString("WWW"),
						 jsonP.isNull("EMAIL")?"":jsonP.getString("EMAIL"),
						 jsonP.isNull("TELEFON")?"":jsonP.getString("TELEFON"),
						 jsonP.isNull("FBSTRAN")?"":jsonP.getString("FBSTRAN"));
		
		
		// Hours go into _dnevi indexes 0 to 6 in key order pon, tor, sre, cet, pet, sob, ned. If
		// any of the fourteen keys is missing, the exception is swallowed and the already-built
		// Ponudnik is returned without hours.
		if (!jsonP.isNull("odpiralnicasi")){
			JSONObject jsonOdpCasi = jsonP.getJSONObject("odpiralnicasi");
			String[] dnevi = new String[8];
			dnevi[1] = "Ponedeljek";
			dnevi[2] = "Torek";
			dnevi[3] = "Sreda";
			dnevi[4] = "Četrtek";
			dnevi[5] = "Petek";
			dnevi[6] = "Sobota";
			dnevi[7] = "Nedelja";
			OdpiralniCas odpcas = new OdpiralniCas();
			odpcas._dnevi[0].setZacetek(parseOdpiralniCas(jsonOdpCasi.getString("ponopen")));
			odpcas._dnevi[0].setKonec(parseOdpiralniCas(jsonOdpCasi.getString("ponclose")));
			odpcas._dnevi[1].setZacetek(parseOdpiralniCas(jsonOdpCasi.getString("toropen")));
			odpcas._dnevi[1].setKonec(parseOdpiralniCas(jsonOdpCasi.getString("torclose")));
			odpcas._dnevi[2].setZacetek(parseOdpiralniCas(jsonOdpCasi.getString("sreopen")));
			odpcas._dnevi[2].setKonec(parseOdpiralniCas(jsonOdpCasi.getString("sreclose")));
			odpcas._dnevi[3].setZacetek(parseOdpiralniCas(jsonOdpCasi.getString("cetopen")));
			odpcas._dnevi[3].setKonec(parseOdpiralniCas(jsonOdpCasi.getString("cetclose")));
			odpcas._dnevi[4].setZacetek(parseOdpiralniCas(jsonOdpCasi.getString("petopen")));
			odpcas._dnevi[4].setKonec(parseOdpiralniCas(jsonOdpCasi.getString("petclose")));
			odpcas._dnevi[5].setZacetek(parseOdpiralniCas(jsonOdpCasi.getString("sobopen")));
			odpcas._dnevi[5].setKonec(parseOdpiralniCas(jsonOdpCasi.getString("sobclose")));
			odpcas._dnevi[6].setZacetek(parseOdpiralniCas(jsonOdpCasi.getString("nedopen")));
			odpcas._dnevi[6].setKonec(parseOdpiralniCas(jsonOdpCasi.getString("nedclose")));
			p.setOdpiralniCasi(odpcas);
		}
		}
		catch(Exception e){
		}
		return p;
	}
	
	/**
	 * Normalizes a time to two-digit HH:mm. For example 8:5 becomes 08:05, and 08:00:00 becomes
	 * 08:00 because parsing stops after the minutes. Text that does not parse is returned
	 * unchanged. The formatter is lenient by default, so 25:00 rolls over to 01:00.
	 */
	private String parseOdpiralniCas(String str){
		String ret;
		try{
			SimpleDateFormat df = new SimpleDateFormat("HH:mm");
			ret = df.format(df.parse(str));
		}
		catch(Exception e){
			ret = str;
		}
		return ret;
	}
	
	/**
	 * Parses each store and keeps only those with a non-null akcije array, attaching their cards
	 * through parseKartice. isNull is also true for a missing key, so a store without akcije is
	 * skipped rather than failing. Any exception makes the whole list null, including a null from
	 * parsePonudnik for a store that has akcije.
	 */
	private ArrayList<Ponudnik> parsePonudniki(JSONArray jsonponudniki){
		ArrayList<Ponudnik> al = new ArrayList<Ponudnik>();
		try{
		for (int i=0; i < jsonponudniki.length(); i++){
				JSONObject jsonP = jsonponudniki.getJSONObject(i);
				Ponudnik p = parsePonudnik(jsonP);
				//ce sploh nima akcije, ga ne doda v seznam
				if (!jsonP.isNull("akcije")){
					JSONArray jsonkartice = jsonP.getJSONArray("akcije");
					p.addKartice(parseKartice(jsonkartice, p.id));
					al.add(p);
				}
			}
		}
		catch(Exception e){
			al = null;
		}
		return al;
	}
	
	/**
	 * Builds one Kartica per element. stTock defaults to 0, and NAGRADA and DATUMKONCAVELJAVNOSTI
	 * default to empty text. PRIKAZ chooses the description: 1 takes OPIS, 0 joins KUPI and PREJMI
	 * with a bar (5 and 1 give 5|1), and any other value leaves it empty. IDAKCIJA,
	 * CILJNAKOLICINATOCK and PRIKAZ are required, and one bad element makes the whole list null.
	 */
	private ArrayList <Kartica> parseKartice(JSONArray jsonkartice,int id_ponudnik){
		JSONObject jsonK;
		ArrayList<Kartica> al = new ArrayList<Kartica>();
		try{
		for (int j = 0; j < jsonkartice.length(); j++){
			jsonK = jsonkartice.getJSONObject(j);
			int stevilotock = 0;
			if (!jsonK.isNull("stTock"))
				stevilotock = jsonK.getInt("stTock");
			String nagrada = "";
			if (!jsonK.isNull("NAGRADA"))
				nagrada = jsonK.getString("NAGRADA");
			String opis = "";
			if (jsonK.getInt("PRIKAZ") == 1)
				opis = jsonK.getString("OPIS");
			if (jsonK.getInt("PRIKAZ") == 0)
				opis = jsonK.getString("KUPI") + "|" + jsonK.getString("PREJMI");
			String datumveljavnosti = "";
			if (!jsonK.isNull("DATUMKONCAVELJAVNOSTI"))
				datumveljavnosti = jsonK.getString("DATUMKONCAVELJAVNOSTI");
			Kartica k = new Kartica(jsonK.getInt("IDAKCIJA"), 
								    opis,
								    jsonK.getInt("CILJNAKOLICINATOCK"), 
							   		stevilotock,
							   		id_ponudnik,
							   		nagrada,
							   		datumveljavnosti);
			al.add(k);
		}
		}
		catch (Exception e){
			al=null;
		}
		return al;
	}
	
	/**
	 * Selection sort, done in place, by distance from Globals.latitude and Globals.longitude; it
	 * returns the same list. Each pass finds the strictly smallest distance from j onward and
	 * swaps it into j, so distances 5, 2, 9 become 2, 5, 9. Distances are recomputed on every
	 * comparison, so the cost is quadratic, and swaps can reorder equal distances.
	 */
	public ArrayList<Ponudnik> sortPonudniki(ArrayList<Ponudnik> list){
		for(int j = 0; j < list.size();j++ ){
			double minrazdalja = list.get(j).oddaljenost(Globals.latitude, Globals.longitude);
			int minponudnik = j;
			for (int i = j; i < list.size(); i++){
				double razdalja = list.get(i).oddaljenost(Globals.latitude, Globals.longitude);
				if (razdalja < minrazdalja){
					minponudnik = i;
					minrazdalja = razdalja;
				}
			}
			Ponudnik tmp = list.get(j);
			list.set(j, list.get(minponudnik));
			list.set(minponudnik, tmp);
		}
		return list;
	}
	
	
}
