package com.teltebex.app;

import android.util.Log;

public class Izpis {

	/**
	 * Logging is off by default; every out overload writes to the "TelteBex" tag only while this
	 * flag is true.
	 */
	public static boolean DEBUG = false;

	public static void out(String s) {
		if (DEBUG)
			Log.d("TelteBex", s);
	}

	public static void out(long l) {
		if (DEBUG)
			Log.d("TelteBex", String.valueOf(l));
	}

	public static void out(int i) {
		if (DEBUG)
			Log.d("TelteBex", String.valueOf(i));
	}

	public static void out(double d) {
		if (DEBUG)
			Log.d("TelteBex", String.valueOf(d));
	}

	public static void out(boolean b) {
		if (DEBUG)
			Log.d("TelteBex", String.valueOf(b));
	}

}
