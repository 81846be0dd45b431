/*
 * Holds one stamp card: description, stamp target, current stamp count, owning provider id, reward
 * text, expiry string and a flag marking it as new. Stamping raises the count toward the target,
 * and cards compare equal by id, either to another card or to a plain Integer.
 */
package com.teltebex.app;

public class Kartica {
	public int id;
	public String opis;
	public int stanje;
	public int id_ponudnik;
	public int cilj;
	public String nagrada;
	public String veljaDo;
	public boolean nova = false;

	Kartica(int id) {
		this.id = id;
	}

	Kartica(int id, String opis, int cilj, int stanje, int id_ponudnik, String nagrada, String veljaDo) {
		this.id = id;
		this.opis = opis;
		this.cilj = cilj;
		this.stanje = stanje;
		this.id_ponudnik = id_ponudnik;
		this.nagrada = nagrada;
		this.veljaDo = veljaDo;
	}

	Kartica(Kartica k) {
		this.id = k.id;
		this.opis = k.opis;
		this.cilj = k.cilj;
		this.stanje = k.stanje;
		this.id_ponudnik = k.id_ponudnik;
		this.nagrada = k.nagrada;
	}

	// Kartice so enake po id-ju; primerja se tudi z Integer id-jem
	@Override
	public boolean equals(Object object) {
		boolean sameSame = false;

		if (object != null && object instanceof Kartica) {
			sameSame = this.id == ((Kartica) object).id;
		}
		// An Integer argument is unboxed and compared with id, so a card with id 5 equals Integer
		// 5; the reverse call on the Integer returns false.
		if (object != null && object instanceof Integer) {
			sameSame = this.id == (Integer) object;
		}

		return sameSame;
	}

	public String getVeljaDo() {
		return veljaDo;
	}

	public String getNagrada() {
		return nagrada;
	}

	/**
	 * Adds a stamp only while stanje is below cilj, so the count stops at the target: with cilj
	 * 10, stanje 9 becomes 10 and then stays 10. setStanje has no such bound and can set any
	 * value.
	 */
	public void stemplaj() {
		if (stanje < cilj)
			++stanje;
	}

	public void setNova(boolean nova) {
		this.nova = nova;
	}

	public boolean nova() {
		return nova;
	}

	public int getId() {
		return id;
	}

	public String getOpis() {
		return opis;
	}

	public int getStanje() {
		return stanje;
	}

	public int getCilj() {
		return cilj;
	}

	public int getIdPonudnik() {
		return id_ponudnik;
	}

	public void setStanje(int stanje) {
		this.stanje = stanje;
	}
}
