/*
 * Holds one user's data: a numeric id, the device identifier, email, geslo and fb strings, a list
 * of Ponudnik objects, and an access token with its expiry. Its three constructors fill it from
 * explicit values or from the device's settings.
 */
package com.teltebex.app;

import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;

public class Uporabnik {
	/**
	 * Stored as a double; the Context constructor sets -1 when no id is known yet.
	 */
	private double id;
	private String id_telefon;
	private String email = "";
	private String geslo = "";
	private String fb="0";
	private ArrayList<Ponudnik> ponudniki = new ArrayList<Ponudnik>();
	private String access_token;
	private long expires;

	/**
	 * Leaves email and geslo as "" and fb as "0" from the field initialisers; access_token stays
	 * null and expires stays 0 until set.
	 */
	Uporabnik(double id, String telefon) {
		this.id = id;
		this.id_telefon = telefon;
	}

	Uporabnik(double id, String telefon, String email, String geslo, String fb) {
		this.id = id;
		this.id_telefon = telefon;
		this.email = email;
		this.fb = fb;
		this.geslo = geslo;
	}

	/**
	 * Reads ANDROID_ID from the secure settings through the given context. fb keeps its initial
	 * "0".
	 */
	Uporabnik(Context context) {
		ponudniki = new ArrayList<Ponudnik>();
		this.id_telefon = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		this.id = -1;
		this.email = "";
		this.geslo = "";
	}

	public String getId_telefon() {
		return id_telefon;
	}

	public void setFb(String fb) {
		this.fb = fb;
	}

	public String getFb() {
		return fb;
	}

	public double getId() {
		return id;
	}

	public void setId(double id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGeslo() {
		return geslo;
	}

	public void setGeslo(String geslo) {
		this.geslo = geslo;
	}
	
	/**
	 * Keeps the caller's list object itself, so addPonudnik and getPonudniki then share it with
	 * the caller.
	 */
	public void setPonudniki(ArrayList<Ponudnik> ponudniki) {
		this.ponudniki = ponudniki;
	}

	public void addPonudnik(Ponudnik ponudnik) {
		this.ponudniki.add(ponudnik);
	}
	
	/**
	 * Returns the live list, so changes made by callers change this user's list.
	 */
	public ArrayList<Ponudnik> getPonudniki() {
		return this.ponudniki;
	}
	
	public void setAccess_token(String access_token){
		this.access_token = access_token;
	}
	
	public void setExpires (long expires){
		this.expires=expires;
	}
	
	public String getAccess_token(){
		return access_token;
	}
	
	public long getExpires(){
		return expires;
	}


}
