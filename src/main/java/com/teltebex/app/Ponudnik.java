/*
 * Plain data holder for one provider: id, name, coordinates, address parts, contact fields,
 * opening times and the list of its cards (Kartica). Getters format some values for display.
 * getNaslov builds a three-line address or a placeholder text. Text getters turn the literal
 * string "null" into "". oddaljenost gives a rounded distance from a point. equals compares ids
 * only, which is what list removal and lookup rely on.
 */
package com.teltebex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class Ponudnik {

	public int id; // id ponudnika v bazi
	public String ime = ""; // ime ponudnika
	public ArrayList<Kartica> kartice = new ArrayList<Kartica>(); // akcije, ki jih ta ponudnik ponuja
	public double latitude = 0;
	public double longitude = 0;
	private boolean imaStemple = false;
	private String logotip = "";
	private String ulica = "";
	private String kraj = "";
	private String postna = "";
	private String drzava = "";
	private boolean imaNove = false;
	private String opis = "";
	private String www = "";
	private String email = "";
	/**
	 * Unlike the other strings, telefon and fbstran have no "" default and stay null unless set.
	 */
	private String telefon;
	private String fbstran;
	private OdpiralniCas odp_casi = null;

	Ponudnik(int id) {
		this.id = id;
	}

	Ponudnik(int id, String ime, double latitude, double longitude,
			String logotip, String ulica, String postna, String kraj,
			String drzava, String opis, String www, String email,
			String telefon, String fbstran) {

		this.id = id;
		this.ime = ime;
		this.latitude = latitude;
		this.longitude = longitude;
		this.logotip = logotip;
		this.ulica = ulica;
		this.postna = postna;
		this.kraj = kraj;
		this.drzava = drzava;
		this.opis = opis;
		this.www = www;
		this.email = email;
		this.telefon = telefon;
		this.fbstran = fbstran;
	}

	Ponudnik(int id, String ime, Kartica kartica, double latitude,
			double longitude, String logotip) {
		this.id = id;
		this.ime = ime;
		this.kartice.add(kartica);
		this.latitude = latitude;
		this.longitude = longitude;
		this.logotip = logotip;
	}

	/**
	 * A null card list is replaced with a new empty list, so getKartice never returns null for
	 * providers built here.
	 */
	Ponudnik(int id, String ime, ArrayList<Kartica> kartice) {
		this.id = id;
		this.ime = ime;
		this.kartice = (kartice == null) ? new ArrayList<Kartica>() : kartice;
	}

	Ponudnik(int id, String ime, ArrayList<Kartica> kartice, double latitude,
			double longitude, String logotip) {
		this.id = id;
		this.ime = ime;
		this.kartice = kartice;
		this.latitude = latitude;
		this.longitude = longitude;
		this.logotip = logotip;
	}

	/**
	 * The copy uses the same card list object as the source, so adding a card to either one
	 * changes both. www, email, telefon, imaStemple, imaNove and odp_casi are not copied and keep
	 * their field defaults.
	 */
	Ponudnik(Ponudnik ponudnik) {
		this.id = ponudnik.id;
		this.ime = ponudnik.ime;
		this.latitude = ponudnik.latitude;
		this.longitude = ponudnik.longitude;
		this.kartice = ponudnik.getKartice();
		this.logotip = ponudnik.logotip;
		this.ulica = ponudnik.ulica;
		this.kraj = ponudnik.kraj;
		this.postna = ponudnik.postna;
		this.drzava = ponudnik.drzava;
		this.opis = ponudnik.opis;
		this.fbstran = ponudnik.fbstran;
	}

	public void setImaNove(boolean nove) {
		this.imaNove = nove;
	}

	public boolean imaNove() {
		return imaNove;
	}

	public String getNaslov() {
		String naslov = "(Za podrobnejše informacije je potrebna internetna povezava)";

		// Any empty part keeps the placeholder text.
		if (!"".equals(this.ulica) && !"".equals(this.postna) && !"".equals(this.kraj)
				&& !"".equals(this.drzava))
			naslov = this.ulica + "\n" + this.postna + " " + this.kraj + "\n"
					+ this.drzava;

		// With ulica "Glavna 1", postna "1000", kraj "Ljubljana" and drzava "Slovenija", the
		// result is three lines: "Glavna 1", "1000 Ljubljana", "Slovenija". If any of the four is
		// "", the placeholder text is returned.
		return naslov;
	}

	public String getLogotip() {
		return this.logotip;
	}

	public Bitmap getLogotipBMP(Context c) {
		Bitmap bmp;
		// The path is built from the provider id, for example id 42 gives /TelteBex/42.png under
		// external storage. When that file is missing, the bundled privzeto drawable is decoded
		// instead.
		File file = new File(android.os.Environment.getExternalStorageDirectory(),"/TelteBex/"+String.valueOf(this.getId())+".png");

	    if (!file.exists()) {
			bmp = BitmapFactory.decodeResource(c.getResources(), R.drawable.privzeto);
		} else {
			bmp = BitmapFactory.decodeFile(file.getPath());
		}
	    
	    return bmp;	    
	}
	
	public void setLogotip(String l) {
		this.logotip = l;
	}

	public void setOdpiralniCasi(OdpiralniCas odp) {
		this.odp_casi = odp;
	}

	public OdpiralniCas getOdpiralniCasi() {
		return this.odp_casi;
	}

	public void setImaStemple(boolean t) {
		this.imaStemple = t;
	}

	public boolean getImaStemple() {
		return this.imaStemple;
	}

	public void addKartica(Kartica kartica) {
		this.kartice.add(kartica);
	}
	
	public void addKartice(ArrayList<Kartica> kartice) {
		this.kartice.addAll(kartice);
	}

	public ArrayList<Kartica> getKartice() {
		return this.kartice;
	}

	/**
	 * Linear search that returns the first card with the given id, or null when none matches.
	 */
	public Kartica getKartica(int id) {
		Kartica kartica = null;
		for (int i = 0; i < kartice.size(); i++) {
			if (this.kartice.get(i).id == id) {
				kartica = this.kartice.get(i);
				break;
			}
		}
		return kartica;
	}

	public void dodajKartico(Kartica kartica) {
		this.kartice.add(kartica);
	}

	public String getIme() {
		return this.ime;
	}

	public String getTelefon() {
		return this.telefon;
	}

	public void setTelefon(String telefon) {
		this.telefon = telefon;
	}

	public int getId() {
		return this.id;
	}

	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public String getUlica() {
		return this.ulica;
	}

	public String getKraj() {
		return this.kraj;
	}

	public String getPostna() {
		return this.postna;
	}

	public String getDrzava() {
		return this.drzava;
	}

	public String getOpis() {
		// The literal text "null" is shown as "", and any other value is returned unchanged.
		// getWww, getEmail and getFbstran below follow the same rule.
		return opis.equals("null") ? "" : this.opis;
	}

	public String getWww() {
		return www.equals("null") ? "" : this.www;
	}

	public String getEmail() {
		return email.equals("null") ? "" : this.email;
	}

	public String getFbstran() {
		return fbstran.equals("null") ? "" : this.fbstran;
	}

	public void setFbstran(String fbstran) {
		this.fbstran = fbstran;
	}

	/**
	 * Returns the straight-line distance in coordinate degrees times 100, rounded to two decimals.
	 * For a difference of 0.012345 degrees, dist*10000 = 123.45, which rounds to 123, so the
	 * result is 1.23. When either stored coordinate is exactly 0, the result is -1, meaning no
	 * position.
	 */
	public double oddaljenost(double latitude, double longitude) {
		double oddaljenost;

		if (this.latitude != 0 && this.longitude != 0) {
			double dLatitude2 = this.latitude;
			double dLongitude2 = this.longitude;
			double dist = Math.sqrt(((latitude - dLatitude2) * (latitude - dLatitude2))
					+ ((longitude - dLongitude2) * (longitude - dLongitude2)));
			oddaljenost  = Math.round(dist * 10000) * 1.0 / 100;
		} else {
			oddaljenost = -1;
		}

		return oddaljenost;
	}

	/**
	 * Two providers are equal when their ids match, whatever their other fields are.
	 */
	@Override
	public boolean equals(Object aObject) {
		Ponudnik object = (Ponudnik) aObject;
		if(this.id == object.id)
			return true;
		else
			return false;
	};
}
