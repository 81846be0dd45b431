/*
 * Holds a week of opening times as an array of Dan entries plus a start-of-week value. Each Dan
 * keeps a weekday number and start and end strings, and getCas joins them for display. The
 * no-argument constructor fills seven empty Dan entries with start of week 0, and the other
 * constructor uses the array it is given as is.
 */
package com.teltebex.app;

import java.util.Date;

public class OdpiralniCas {

	public Dan[] _dnevi;
	int _zacetektedna;
		
	public OdpiralniCas() {
		
		_zacetektedna = 0;
		_dnevi = new Dan[7];
		
		for(int i = 0; i<7; i++)
			_dnevi[i] = new Dan();
	}
	
	public OdpiralniCas(Dan[] dnevi,int zacetektedna) {
		
		_dnevi = dnevi;
		_zacetektedna = zacetektedna;
	}
	
	public Dan[] getDnevi()
	{
		return _dnevi;
	}
	
	public int getZacetektedna()
	{
		return _zacetektedna;
	}
	
	public void setDnevi(Dan[] dnevi)
	{
		_dnevi = dnevi;
	}
	
	public void setZacetektedna(int zacetektedna)
	{
		_zacetektedna = zacetektedna;
	}
	
	/**
	 * Returns the empty string for every instance.
	 */
	public String toString()
	{
		return "";
	}
	
	/**
	 * An inner, non-static class, so creating a Dan needs an enclosing OdpiralniCas instance.
	 */
	public class Dan {
		
		public int _danvtednu;
		public String _zacetek;
		public String _konec;
		
		public Dan() {
		}
		
		public Dan(int danvtednu,String zacetek, String konec) {
			
			_danvtednu = danvtednu;
			_zacetek = zacetek;
			_konec = konec;
		}
		
		/**
		 * Returns false for any date, and the date is not read.
		 */
		public boolean odprto(Date d)
		{
			
			
			return false;
		}
		
		/**
		 * Joins the two strings with " - ", for example "08:00" and "16:00" give "08:00 - 16:00".
		 * Unset fields print as "null - null".
		 */
		public String getCas()
		{		
			return _zacetek +" - "+ _konec;
		}
		
		public int getDanvtednu()
		{
			return _danvtednu;
		}
		
		public String getZacetek()
		{
			return _zacetek;
		}
		
		public String getKonec()
		{
			return _konec;
		}
		
		public void setDanvtednu(int danvtednu)
		{
			_danvtednu = danvtednu;
		}
		
		public void setZacetek(String zacetek)
		{
			_zacetek = zacetek;
		}
		
		public void setKonec(String konec)
		{
			_konec = konec;
		}
	}
}
