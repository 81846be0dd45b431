/*
 * Keeps the app's local SQLite copy of the signed-in user, the providers and their cards, scan
 * hits and queued sign-up emails, and maps model objects to rows and back. Writers fill
 * ContentValues from getters, then insert or update by id. Readers walk cursors and rebuild
 * objects by column position, so the column order in onCreate must match the indices read back.
 * Reading the user loads every provider, and each provider loads its cards by provider id, so one
 * getUporabnik call fills the whole object graph. Hits are added with addHit and leave through
 * removeHit, while prijave emails are read back as one array.
 */
package com.teltebex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handler database
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	// Verzija baze
	private static final int DATABASE_VERSION = 13;

	// Ime databaze
	private static final String DATABASE_NAME = "bonitete";

	// Ponudniki tabela
	private static final String TABLE_PONUDNIKI = "ponudniki";

	// Ponudniki struktura
	private static final String PONUDNIK_IME = "name";
	private static final String PONUDNIK_ID = "id";
	private static final String PONUDNIK_LATITUDE = "latitude";
	private static final String PONUDNIK_LONGITUDE = "longitude";
	private static final String PONUDNIK_LOGOTIP = "logotip";
	private static final String PONUDNIK_ULICA = "ulica";
	private static final String PONUDNIK_POSTNA = "postna";
	private static final String PONUDNIK_KRAJ = "kraj";
	private static final String PONUDNIK_DRZAVA = "drzava";
	private static final String PONUDNIK_OPIS = "opis";
	private static final String PONUDNIK_EMAIL = "email";
	private static final String PONUDNIK_WWW = "www";
	private static final String PONUDNIK_ODPIRALNI_CASI = "odpiralni_casi";
	private static final String PONUDNIK_TELEFON = "telefon";
	private static final String PONUDNIK_FBSTRAN = "fbstran";

	// Kartice tabela
	private static final String TABLE_KARTICE = "kartice";

	// Kartice struktura
	private static final String KARTICA_ID = "id";
	private static final String KARTICA_OPIS = "opis";
	private static final String KARTICA_NAGRADA = "nagrada";
	private static final String KARTICA_STANJE = "stanje";
	private static final String KARTICA_CILJ = "cilj";
	private static final String KARTICA_ID_PONUDNIK = "id_ponudnik";
	private static final String KARTICA_VELJADO = "veljado";

	// Uporabniki tabela
	private static final String TABLE_UPORABNIKI = "uporabniki";

	// Uporabniki struktura
	private static final String UPORABNIK_EMAIL = "email";
	private static final String UPORABNIK_GESLO = "geslo";
	private static final String UPORABNIK_ID = "id";
	private static final String UPORABNIK_PHONEKEY = "phonekey";
	private static final String UPORABNIK_FB = "fb";

	// Hit tabela
	private static final String TABLE_HITI = "hiti";

	// Hit struktura
	private static final String HIT_ID = "id";
	private static final String HIT_SCAN = "scan";
	private static final String HIT_DATUM = "datum";
	private static final String HIT_IDAKCIJA = "idakcija";
	private static final String HIT_IDKUPEC = "idkupec";
	private static final String HIT_UNIQUE = "uniqueid";

	// Prijave tabela
	private static final String TABLE_PRIJAVE = "prijave";

	// Prijave struktura
	private static final String PRIJAVE_EMAIL = "email";

	// Konstruktor DataBase handlerja
	public DatabaseHandler(Context context) {
		// If the stored database version is lower than DATABASE_VERSION, opening runs onUpgrade,
		// which drops and recreates every table.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}


	//
	// Metoda je namenjena kreiranju tabel v bazi.
	//
	@Override
	public void onCreate(SQLiteDatabase db) {
		// tabela ponudnikov
		String CREATE_PONUDNIKI_TABLE = "CREATE TABLE " + TABLE_PONUDNIKI
				+ "(" + PONUDNIK_ID + " INTEGER PRIMARY KEY," + PONUDNIK_IME
				+ " TEXT," + PONUDNIK_LATITUDE + " TEXT,"
				+ PONUDNIK_LONGITUDE + " TEXT," + PONUDNIK_LOGOTIP
				+ " TEXT," + PONUDNIK_ULICA + " TEXT," + PONUDNIK_KRAJ
				+ " TEXT," + PONUDNIK_POSTNA + " TEXT," + PONUDNIK_DRZAVA + " TEXT, "
				+ PONUDNIK_OPIS + " TEXT," + PONUDNIK_EMAIL + " TEXT," + PONUDNIK_WWW
				+ " TEXT, " + PONUDNIK_ODPIRALNI_CASI + " TEXT ," + PONUDNIK_TELEFON + " TEXT, "
				+ PONUDNIK_FBSTRAN + " TEXT)";
		// Columns are created as id, name, latitude, longitude, logotip, ulica, kraj, postna,
		// drzava, opis, email, www, odpiralni_casi, telefon, fbstran. getAllPonudniki reads SELECT
		// * by these positions, so kraj is index 6 and postna index 7. Adding or moving a column
		// here shifts every index there.
		db.execSQL(CREATE_PONUDNIKI_TABLE);

		// tabela kartic
		String CREATE_KARTICE_TABLE = "CREATE TABLE " + TABLE_KARTICE + "("
				+ KARTICA_ID + " INTEGER PRIMARY KEY," + KARTICA_OPIS
				+ " TEXT," + KARTICA_NAGRADA + " TEXT," + KARTICA_STANJE
				+ " TEXT," + KARTICA_CILJ + " TEXT," + KARTICA_ID_PONUDNIK
				+ " TEXT, " + KARTICA_VELJADO	+ " TEXT)";
		// Card columns are id, opis, nagrada, stanje, cilj, id_ponudnik, veljado. getAllKartice
		// reads cilj, stanje, id_ponudnik and nagrada at indices 4, 3, 5 and 2 against this order.
		db.execSQL(CREATE_KARTICE_TABLE);

		// table users
		String CREATE_UPORABNIKI_TABLE = "CREATE TABLE if not exists "
				+ TABLE_UPORABNIKI + "(" + UPORABNIK_ID + " DOUBLE PRIMARY KEY,"
				+ UPORABNIK_PHONEKEY + " TEXT," + UPORABNIK_EMAIL
				+ " TEXT, " + UPORABNIK_GESLO + " TEXT," + UPORABNIK_FB + " TEXT )";

		// Only this table uses IF NOT EXISTS. The id column is DOUBLE and is read back with
		// Double.parseDouble in getUporabnik. The order id, phonekey, email, geslo, fb matches the
		// positional reads there.
		db.execSQL(CREATE_UPORABNIKI_TABLE);

		// table hits
		String CREATE_HITI_TABLE = "CREATE TABLE " + TABLE_HITI + "("
				+ HIT_ID + " INTEGER PRIMARY KEY ," + HIT_SCAN + " TEXT, "
				+ HIT_DATUM + " TEXT, " + HIT_IDAKCIJA + " TEXT,"
				+ HIT_IDKUPEC + " TEXT," + HIT_UNIQUE + " TEXT)";

		// The id is INTEGER PRIMARY KEY, so insert returns the SQLite rowid, which addHit hands
		// back and removeHit later matches. getAllHits returns the six columns in this order.
		db.execSQL(CREATE_HITI_TABLE);

		// table prijave
		String CREATE_PRIJAVE_TABLE = "CREATE TABLE " + TABLE_PRIJAVE
				+ "(" + PRIJAVE_EMAIL + " TEXT)";
		// This table has no key, so duplicate emails are kept out only by the lookup in
		// addPrijava.
		db.execSQL(CREATE_PRIJAVE_TABLE);
	}

	//
	// Metoda ob upgradu baze, zbrise vse podatke iz nje.
	//
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every table is dropped, including stored hits and prijave, so a version change discards
		// local data instead of carrying it over.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PONUDNIKI);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_KARTICE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_UPORABNIKI);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HITI);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRIJAVE);

		// Recreates the schema from scratch, which makes onCreate the single description of the
		// tables.
		onCreate(db);
	}

	//
	// Metoda je namenjena dodajanju uporabnika v bazo.
	//
	void adduporabnik(Uporabnik uporabnik) {
		// A plain insert. If a row with the same id already exists, the primary key makes insert
		// return -1 without throwing, and the existing row stays unchanged.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(UPORABNIK_ID, uporabnik.getId()); // id
		values.put(UPORABNIK_PHONEKEY, uporabnik.getId_telefon()); // id_telefon
		values.put(UPORABNIK_EMAIL, uporabnik.getEmail()); // email
		values.put(UPORABNIK_GESLO, uporabnik.getGeslo()); // geslo
		values.put(UPORABNIK_FB, uporabnik.getFb()); // fb
		// Vstavljanje vrstice
		db.insert(TABLE_UPORABNIKI, null, values);
		db.close(); // Zapiranje dbja
	}

	//
	// Metoda ki zapise prijavo, ce email se ne obstaja.
	//
	void addPrijava(String email) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Compares ASCII letters without case in SQLite. An address that differs only in case
		// therefore counts as already present, and no second row is added.
		String selectQuery = "SELECT * FROM " + TABLE_PRIJAVE + " WHERE " + PRIJAVE_EMAIL + " = ? COLLATE NOCASE";
		Cursor cursor = db.rawQuery(selectQuery, new String[]{email});
		// moveToFirst is true when at least one matching row exists. The cursor is closed before
		// any insert is attempted.
		boolean obstaja = cursor.moveToFirst();
		cursor.close();

		if (!obstaja) {

			ContentValues values = new ContentValues();
			values.put(PRIJAVE_EMAIL, email); // email

			// Vstavljanje vrstice
			db.insert(TABLE_PRIJAVE, null, values);
			db.close(); // Zapiranje dbja
		}
	}

	//
	// Metoda ki doda kartico v DB.
	//
	void addkartica(Kartica kartica) {
		// A card whose id is already stored makes insert return -1 and leaves the stored row as it
		// was. Changing a stored card goes through updateKartica.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KARTICA_ID, kartica.getId()); // id
		values.put(KARTICA_OPIS, kartica.getOpis()); // opis
		values.put(KARTICA_STANJE, kartica.getStanje()); // stanje
		values.put(KARTICA_CILJ, kartica.getCilj()); // cilj
		values.put(KARTICA_NAGRADA, kartica.getNagrada());
		values.put(KARTICA_ID_PONUDNIK, kartica.getIdPonudnik()); // id_ponudnik
		values.put(KARTICA_VELJADO, kartica.getVeljaDo());

		// Vstavljanje vrstice
		db.insert(TABLE_KARTICE, null, values);
		db.close(); // Zapiranje dbja
	}

	//
	// Metoda ki doda ponudnika v DB.
	//
	void addPonudnik(Ponudnik ponudnik) {
		// A null provider is ignored and nothing is written.
		if (ponudnik != null) {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(PONUDNIK_IME, ponudnik.getIme()); // ime
			values.put(PONUDNIK_ID, ponudnik.getId()); // id_ponudnik
			values.put(PONUDNIK_LATITUDE, ponudnik.getLatitude()); // latitude
			values.put(PONUDNIK_LONGITUDE, ponudnik.getLongitude()); // longitude
			values.put(PONUDNIK_LOGOTIP, ponudnik.getLogotip()); // logotip
			values.put(PONUDNIK_ULICA, ponudnik.getUlica()); // ulica
			values.put(PONUDNIK_KRAJ, ponudnik.getKraj()); // kraj
			values.put(PONUDNIK_POSTNA, ponudnik.getPostna()); // postna
			values.put(PONUDNIK_DRZAVA, ponudnik.getDrzava()); // drzava
			values.put(PONUDNIK_EMAIL, ponudnik.getEmail()); // email
			values.put(PONUDNIK_WWW, ponudnik.getWww()); // www
			// Opening hours are stored as a json-io string and rebuilt with JsonReader.jsonToJava
			// in getPonudnik and getAllPonudniki.
			values.put(PONUDNIK_ODPIRALNI_CASI, JsonWriter.toJson(ponudnik.getOdpiralniCasi())); // odpiralni casi kot JSON
			values.put(PONUDNIK_OPIS, ponudnik.getOpis()); // opis
			values.put(PONUDNIK_TELEFON, ponudnik.getTelefon()); // telefon
			values.put(PONUDNIK_FBSTRAN, ponudnik.getFbstran()); // fb stran
			// Vstavljanje vrstice
			db.insert(TABLE_PONUDNIKI, null, values);
			// The provider row is inserted first. Then each card in its list is inserted through
			// addkartica, which calls getWritableDatabase and close on its own.
			for (int i = 0; i < ponudnik.kartice.size(); i++) {
				addkartica(ponudnik.kartice.get(i));
			}
			db.close(); // Zapiranje dbja
		}
	}

	//
	// Metoda ki doda hit tabelo, ki se v primeru offline nacina posle naknadno
	//
	int addHit(String scan, int idakcija, String idkupec, String unique) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(HIT_SCAN, scan); // scan
		// datum holds the millisecond count returned by Date.getTime, written into a TEXT column.
		values.put(HIT_DATUM, new Date().getTime());
		values.put(HIT_IDAKCIJA, idakcija);
		values.put(HIT_IDKUPEC, idkupec);
		values.put(HIT_UNIQUE, unique);

		// insert returns the new rowid as a long, or -1 on failure. The int cast keeps -1 as -1,
		// so callers can test for it.
		int id = (int) db.insert(TABLE_HITI, null, values);
		db.close(); // Zapiranje dbja
		return id;
	}

	//
	// Metoda ki odstrani hit na podlagi id-ja
	//
	void removeHit(String id) {
		SQLiteDatabase db = this.getWritableDatabase();

		// The id arrives as a string and is bound against the INTEGER key. SQLite converts it, so
		// "5" deletes row 5, and an id with no matching row deletes nothing.
		db.delete(TABLE_HITI, HIT_ID + " = ?",
				new String[] { id });
	}

	//
	// Metoda ki poisce, ce obstajajo nepotrjeni hiti v bazi.
	//
	boolean imaNepotrjene(String id_akcija) {
		// Any stored hit with this action id makes the result true. Hits are taken out one by one
		// through removeHit.
		String selectQuery = "SELECT  * FROM " + TABLE_HITI + " WHERE " + HIT_IDAKCIJA + " = ?";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{id_akcija});
		boolean ima = cursor.moveToFirst();
		cursor.close();

		return ima;
	}

	//
	// Metoda ki iz baze poisce uporabnika in vrne uporabnika
	//
	Uporabnik getUporabnik() {
		// Only the first row is read, so if the table holds several users the rest are ignored.
		// The method returns null when the table is empty.
		Uporabnik uporabnik = null;
		String selectQuery = "SELECT  * FROM " + TABLE_UPORABNIKI;

		Izpis.out(selectQuery);

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				// Column 0 is parsed from text back to a double. Phonekey, email, geslo and fb
				// follow in table order.
				uporabnik = new Uporabnik(Double.parseDouble(cursor.getString(0)),
						cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4));
				Izpis.out("dh: " + uporabnik.getEmail());
				// Every provider is loaded with its cards, so the returned user carries the whole
				// local provider and card set.
				uporabnik.setPonudniki(this.getAllPonudniki());
			}
			cursor.close();
		}
		return uporabnik;
	}

	//
	// Metoda ki iz baze poisce kartico z id-em in jo vrne.
	//
	Kartica getKartica(int id) {
		// The projection lists columns in constructor order (id, opis, cilj, stanje, id_ponudnik,
		// nagrada, veljado), so indices 0 to 6 pass straight through. cilj, stanje and id_ponudnik
		// must hold integer text, or parseInt throws. The method returns null when no card has
		// this id.
		Kartica kartica = null;
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_KARTICE, new String[]{KARTICA_ID,
						KARTICA_OPIS, KARTICA_CILJ, KARTICA_STANJE, KARTICA_ID_PONUDNIK, KARTICA_NAGRADA, KARTICA_VELJADO}, KARTICA_ID + "=?",
				new String[]{String.valueOf(id)}, null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				kartica = new Kartica(Integer.parseInt(cursor.getString(0)),
						cursor.getString(1), Integer.parseInt(cursor.getString(2)),
						Integer.parseInt(cursor.getString(3)), Integer.parseInt(cursor.getString(4)),
						cursor.getString(5), cursor.getString(6));
			}
			cursor.close();
		}
		return kartica;
	}

	//
	// Metoda vrne vse preostale prijave
	//
	String[] getPrijave() {
		// An empty table yields a one-element array holding an empty string, not an empty array,
		// so the length is at least 1 either way. Otherwise there is one entry per stored email.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT " + PRIJAVE_EMAIL + " FROM " + TABLE_PRIJAVE, null);
		List<String> prijave = new ArrayList<String>();

		if (!c.moveToFirst()) {
			c.close();
			return new String[]{""};
		} else {
			do {
				prijave.add(c.getString(0));
			} while (c.moveToNext());
		}
		c.close();
		return prijave.toArray(new String[prijave.size()]);
	}

	//
	// Metoda ki iz baze poisce ponudnika z id-em in jo vrne.
	//
	Ponudnik getPonudnik(int id) {
		// This projection puts postna before kraj and www before email, unlike the table, and the
		// constructor takes values in this projected order. Index 12 (odpiralni_casi) is skipped
		// in the constructor and read separately below.
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_PONUDNIKI, new String[]{PONUDNIK_ID,
						PONUDNIK_IME, PONUDNIK_LATITUDE, PONUDNIK_LONGITUDE,
						PONUDNIK_LOGOTIP, PONUDNIK_ULICA, PONUDNIK_POSTNA,
						PONUDNIK_KRAJ, PONUDNIK_DRZAVA, PONUDNIK_OPIS,
						PONUDNIK_WWW, PONUDNIK_EMAIL, PONUDNIK_ODPIRALNI_CASI, PONUDNIK_TELEFON, PONUDNIK_FBSTRAN}, PONUDNIK_ID + "=?",
				new String[]{String.valueOf(id)}, null, null, null, null);
		Ponudnik ponudnik = null;
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				// Latitude and longitude go through Double.parseDouble, so a null or non-numeric
				// stored value throws here.
				ponudnik = new Ponudnik(Integer.parseInt(cursor.getString(0)),
						cursor.getString(1), Double.parseDouble(cursor
								.getString(2)), Double.parseDouble(cursor
								.getString(3)), cursor.getString(4),
						cursor.getString(5), cursor.getString(6),
						cursor.getString(7), cursor.getString(8),
						cursor.getString(9), cursor.getString(10),
						cursor.getString(11), cursor.getString(13),
						cursor.getString(14));
				// A missing or unreadable JSON value, or one of another type, is caught and
				// ignored. Opening hours then stay as the constructor left them.
				try {
					ponudnik.setOdpiralniCasi((OdpiralniCas) JsonReader.jsonToJava(cursor.getString(12)));
				} catch (Exception e) {
				}
				// Cards are attached by a second query on id_ponudnik.
				ponudnik.addKartice(getAllKartice(ponudnik.getId()));
			}
			cursor.close();
		}
		return ponudnik;
	}

	//
	// Metoda ki iz baze shrani vse kartice in jih vrne.
	//
	public ArrayList<Kartica> getAllKartice(int id) {
		ArrayList<Kartica> kartice = new ArrayList<Kartica>();
		// The id is an int, so concatenating it puts only a number literal into the SQL.
		String selectQuery = "SELECT  * FROM " + TABLE_KARTICE + " WHERE " + KARTICA_ID_PONUDNIK + " = " + id;
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				// Reads against the table order: 4 is cilj, 3 is stanje, 5 is id_ponudnik and 2 is
				// nagrada. This gives the same argument order as the projection in getKartica.
				Kartica kartica = new Kartica(Integer.parseInt(cursor
						.getString(0)), cursor.getString(1),
						Integer.parseInt(cursor.getString(4)),
						Integer.parseInt(cursor.getString(3)),
						Integer.parseInt(cursor.getString(5)),
						cursor.getString(2), cursor.getString(6));

				kartice.add(kartica);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return kartice;
	}

	//
	// Metoda ki iz baze shrani vse ponudnike in jih vrne.
	//
	public ArrayList<Ponudnik> getAllPonudniki() {

		ArrayList<Ponudnik> ponudniki = new ArrayList<Ponudnik>();
		String selectQuery = "SELECT  * FROM " + TABLE_PONUDNIKI;

		Izpis.out(selectQuery);

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				// Positions 7 and 6 give postna then kraj, and 11 and 10 give www then email. This
				// matches the argument order used in getPonudnik.
				Ponudnik ponudnik = new Ponudnik(Integer.parseInt(cursor
						.getString(0)), cursor.getString(1), Double
						.parseDouble(cursor.getString(2)), Double
						.parseDouble(cursor.getString(3)), cursor.getString(4),
						cursor.getString(5), cursor.getString(7),
						cursor.getString(6), cursor.getString(8),
						cursor.getString(9), cursor.getString(11),
						cursor.getString(10), cursor.getString(13),
						cursor.getString(14));
				// A row whose opening hours cannot be read still produces a provider, and the loop
				// goes on to the next row.
				try {
					ponudnik.setOdpiralniCasi((OdpiralniCas)JsonReader.jsonToJava(cursor.getString(12)));

				}catch (Exception e){
					e.toString();
				}
				// Each provider costs one extra query for its cards, so N providers mean N+1
				// queries in total.
				ponudnik.addKartice(getAllKartice(ponudnik.getId()));
				// Adding ponudnik to list
				ponudniki.add(ponudnik);
				Izpis.out("dh: " + ponudnik.ime);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return ponudniki;
	}

	//
	// Metoda ki iz baze shrani vse hite pridobljenega uporabnika v primeru potrebe po pregledu.
	//
	public ArrayList<Object[]> getAllHits(int id) {
		ArrayList<Object[]> hiti = new ArrayList<Object[]>();
		// Filters by buyer id. Each element is an Object[] of six strings in table order: id,
		// scan, datum, idakcija, idkupec, uniqueid.
		String selectQuery = "SELECT  * FROM " + TABLE_HITI + " WHERE " + HIT_IDKUPEC + " = " + id;
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Object o[] = {cursor.getString(0),
						cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4),
						cursor.getString(5)};
				hiti.add(o);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return hiti;
	}

	//
	// Metoda ki preveri, ali obstaja hit v bazi s to uniqueid.
	//
	public boolean obstajaUnique(String id_akcija, String unique) {
		// Both the action id and uniqueid must match. The same uniqueid under another action does
		// not count.
		String selectQuery = "SELECT  * FROM " + TABLE_HITI + " WHERE " + HIT_IDAKCIJA + " = ? and " + HIT_UNIQUE + " = ?";
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, new String[]{id_akcija, unique});
		boolean obstaja = cursor.moveToFirst();
		cursor.close();

		return obstaja;
	}

	//
	// Metoda ki posodobi podatke o uporabniku v primeru spremembe.
	//
	public int updateUporabnik(Uporabnik uporabnik) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(UPORABNIK_ID, uporabnik.getId());
		values.put(UPORABNIK_PHONEKEY, uporabnik.getId_telefon());
		values.put(UPORABNIK_GESLO, uporabnik.getGeslo());
		values.put(UPORABNIK_EMAIL, uporabnik.getEmail());

		// The UPDATE has no WHERE clause, so every row in uporabniki receives these four values,
		// and fb is left unchanged. The method returns 1 regardless of how many rows were touched.
		db.execSQL("update " + TABLE_UPORABNIKI + " set " + UPORABNIK_ID + "=?, " + UPORABNIK_PHONEKEY + "=?, " + UPORABNIK_GESLO + "=?, " + UPORABNIK_EMAIL + "=?",
				new Object[] { uporabnik.getId(), uporabnik.getId_telefon(), uporabnik.getGeslo(), uporabnik.getEmail() });

		return 1;
	}


	//
	// Metoda ki posodobi podatke o kartici.
	//
	public int updateKartica(Kartica kartica) {
		// Returns the number of rows changed, which is 0 when no card has this id. A card that is
		// not stored is not inserted.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KARTICA_ID, kartica.getId());
		values.put(KARTICA_OPIS, kartica.getOpis());
		values.put(KARTICA_STANJE, kartica.getStanje());
		values.put(KARTICA_CILJ, kartica.getCilj());
		values.put(KARTICA_ID_PONUDNIK, kartica.getIdPonudnik());
		values.put(KARTICA_NAGRADA, kartica.getNagrada());
		values.put(KARTICA_VELJADO, kartica.getVeljaDo());

		// updating row
		return db.update(TABLE_KARTICE, values, KARTICA_ID
						+ " = ?",
				new String[] { String.valueOf(kartica.getId()) });

	}

	//
	// Metoda ki posodobi podatke o ponudniku.
	//
	public int updatePonudnik(Ponudnik ponudnik) {
		// Only the provider row is rewritten. Its cards stay as stored and change only through
		// updateKartica.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(PONUDNIK_IME, ponudnik.getIme());
		values.put(PONUDNIK_ID, ponudnik.getId());
		values.put(PONUDNIK_LATITUDE, ponudnik.getLatitude());
		values.put(PONUDNIK_LONGITUDE, ponudnik.getLongitude());
		values.put(PONUDNIK_LOGOTIP, ponudnik.getLogotip());
		values.put(PONUDNIK_ULICA, ponudnik.getUlica());
		values.put(PONUDNIK_KRAJ, ponudnik.getKraj());
		values.put(PONUDNIK_POSTNA, ponudnik.getPostna());
		values.put(PONUDNIK_DRZAVA, ponudnik.getDrzava());
		values.put(PONUDNIK_EMAIL, ponudnik.getEmail());
		values.put(PONUDNIK_WWW, ponudnik.getWww());
		values.put(PONUDNIK_ODPIRALNI_CASI, JsonWriter.toJson(ponudnik.getOdpiralniCasi()));
		values.put(PONUDNIK_OPIS, ponudnik.getOpis());
		values.put(PONUDNIK_TELEFON, ponudnik.getTelefon());
		values.put(PONUDNIK_FBSTRAN, ponudnik.getFbstran());

		// updating row
		return db.update(TABLE_PONUDNIKI, values, PONUDNIK_ID
						+ " = ?",
				new String[] { String.valueOf(ponudnik.getId()) });

	}

	//
	// Metoda ki izbrise kartico iz baze.
	//
	public void deleteKartica(Kartica kartica) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes by card id. An id with no stored row removes nothing.
		db.delete(TABLE_KARTICE, KARTICA_ID + " = ?",
				new String[] { String.valueOf(kartica.getId()) });
		db.close();
	}

	//
	// Metoda ki izbrise ponudnika iz baze.
	//
	public void deletePonudnik(Ponudnik ponudnik) {
		// Cards are removed by the ids in the object's own kartice list, not by a query on
		// id_ponudnik. Stored cards missing from that list remain in the table.
		if (ponudnik != null) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete(TABLE_PONUDNIKI, PONUDNIK_ID + " = ?",
					new String[] { String.valueOf(ponudnik.getId()) });
			for (int i = 0; i < ponudnik.kartice.size(); i++) {
				deleteKartica(ponudnik.kartice.get(i));
			}

			db.close();
		}
	}

	//
	// Metoda ki vrne stevilo kartic v bazi.
	//
	public int getKarticeCount() {
		// The count comes from loading every row and taking cursor.getCount.
		String countQuery = "SELECT  * FROM " + TABLE_KARTICE;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();

		return count;
	}

	//
	// Metoda ki vrne stevilo ponudnikov v bazi.
	//
	public int getPonudnikiCount() {
		String countQuery = "SELECT  * FROM " + TABLE_PONUDNIKI;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();

		return count;
	}

	//
	// Metoda ki pobrise vse podatke, uporabnika, ponudnike in kartice.
	//
	public void removeAll() {
		// Clears providers, cards and the user. The hiti and prijave tables keep their rows.
		SQLiteDatabase db = this.getReadableDatabase();
		db.delete(TABLE_PONUDNIKI, null, null);
		db.delete(TABLE_KARTICE, null, null);
		db.delete(TABLE_UPORABNIKI, null, null);
	}
}
