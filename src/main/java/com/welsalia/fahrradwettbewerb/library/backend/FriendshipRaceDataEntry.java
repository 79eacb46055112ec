/*
 * Serializable row of race data for one person: distances and totals as floats, counts, a status
 * and a rank as ints, a nullable Integer kobold_anzahl, arrays of trophy strings and Goal objects,
 * and several strings. Every field is set and read through a plain setter and getter, with no
 * check or computation linking one field to another.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

public class FriendshipRaceDataEntry implements Serializable{
	/**
	 * Changing this value makes entries serialized with the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 3496347080840793253L;
	private String Eintraege_bis;
	private float km;
	private String name;
	private int S_Person;
	private boolean own;
	/**
	 * Stored apart from trophies; nothing here keeps trophies_count equal to trophies.length, so
	 * the two can differ.
	 */
	private int trophies_count;
	/**
	 * An Integer, not int, so it is null when unset; unboxing a null into int throws
	 * NullPointerException.
	 */
	private Integer kobold_anzahl;
    /**
     * Both arrays are stored and returned by reference, so editing a returned array edits this
     * entry; serializing an entry whose goals hold non-serializable objects throws
     * NotSerializableException.
     */
    private String[] trophies;
    private Goal[] goals;
    private float Hoehenmeter;
    private float co2;
    private float Ersparnis;
    private float kcal;
    private int status;
    private String text_vorsprung_rueckstand;

    /**
     * Plain int defaulting to 0; it is not derived from km or any other field here.
     */
    private int rank;

    public int getRank() {
        return rank;
    }
    public void setRank(int rank) {
        this.rank = rank;
    }
    public String getEintraege_bis() {
		return Eintraege_bis;
	}
	public void setEintraege_bis(String eintraege_bis) {
		Eintraege_bis = eintraege_bis;
	}
	public float getKm() {
		return km;
	}
	public void setKm(float km) {
		this.km = km;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getS_Person() {
		return S_Person;
	}
	public void setS_Person(int s_Person) {
		S_Person = s_Person;
	}
	public boolean isOwn() {
		return own;
	}
	public void setOwn(boolean own) {
		this.own = own;
	}
	public int getTrophies_count() {
		return trophies_count;
	}
	public void setTrophies_count(int trophies_count) {
		this.trophies_count = trophies_count;
	}
	public Integer getKobold_anzahl() {
		return kobold_anzahl;
	}
	public void setKobold_anzahl(Integer kobold_anzahl) {
		this.kobold_anzahl = kobold_anzahl;
	}
    public String[] getTrophies() {
        return trophies;
    }
    public void setTrophies(String[] trophies) {
        this.trophies = trophies;
    }
    public Goal[] getGoals() {
        return goals;
    }
    public void setGoals(Goal[] goals) {
        this.goals = goals;
    }
    public float getHoehenmeter() {
        return Hoehenmeter;
    }
    public void setHoehenmeter(float hoehenmeter) {
        Hoehenmeter = hoehenmeter;
    }
    public float getCo2() {
        return co2;
    }
    public void setCo2(float co2) {
        this.co2 = co2;
    }
    public float getErsparnis() {
        return Ersparnis;
    }
    public void setErsparnis(float ersparnis) {
        Ersparnis = ersparnis;
    }
    public float getKcal() {
        return kcal;
    }
    public void setKcal(float kcal) {
        this.kcal = kcal;
    }

    public String getText_vorsprung_rueckstand() {
        return text_vorsprung_rueckstand;
    }
    public void setText_vorsprung_rueckstand(String text_vorsprung_rueckstand) {
        this.text_vorsprung_rueckstand = text_vorsprung_rueckstand;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
}
