/*
 * Holds one goal as a serializable bean whose getters and setters store and return each value
 * unchanged, with no validation or conversion, so ranges, formats and null rules depend on whoever
 * fills it. Arrays of these goals make up the three groups in GoalsResponseData.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

/**
 * Model for a person's goal.
 *
 */
public class Goal implements Serializable {
    /**
     * Java deserialization rejects a stream written under a different value with
     * InvalidClassException, so changing this number makes previously serialized goals unreadable.
     */
    private static final long serialVersionUID = 3139121269433612130L;

    /**
     * S_Ziel, km_Leistung and both percentages are primitives, so a goal that was never filled in
     * reads 0 or 0.0f instead of null; nothing here keeps the percentages within 0 to 100.
     */
    private int S_Ziel;
    private String Bezeichnung;
    private float km_Leistung;
    /**
     * Erfuellung_bis, and Erfuellung_ab further down, are plain strings; nothing in this class
     * parses them or checks their format.
     */
    private String Erfuellung_bis;
    private String Text_Freunde;
    private String Icon;
    private float Prozent_erreicht;
    private float Prozent_Soll;

    /**
     * Person_S is a plain int that reads 0 until set; no setter here checks it against anything.
     */
    private int Person_S;
    private String Beschreibung;
    private String Erfuellung_ab;
    /**
     * The four flags default to false, so an object where they were never set cannot be told apart
     * from one where they were explicitly set to false.
     */
    private boolean Wettbewerbsbezogen;
    private boolean Standardziel;
    private boolean ausgewaehlt;
    private boolean waehlbar;

    public int getS_Ziel() {
        return S_Ziel;
    }

    public void setS_Ziel(int s_Ziel) {
        S_Ziel = s_Ziel;
    }

    public String getBezeichnung() {
        return Bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        Bezeichnung = bezeichnung;
    }

    public float getKm_Leistung() {
        return km_Leistung;
    }

    public void setKm_Leistung(float km_Leistung) {
        this.km_Leistung = km_Leistung;
    }

    public String getErfuellung_bis() {
        return Erfuellung_bis;
    }

    public void setErfuellung_bis(String erfuellung_bis) {
        Erfuellung_bis = erfuellung_bis;
    }

    public String getText_Freunde() {
        return Text_Freunde;
    }

    public void setText_Freunde(String text_Freunde) {
        Text_Freunde = text_Freunde;
    }

    public String getIcon() {
        return Icon;
    }

    public void setIcon(String icon) {
        Icon = icon;
    }

    public void setProzent_erreicht(float prozent_erreicht) {
        Prozent_erreicht = prozent_erreicht;
    }

    public float getProzent_erreicht() {
        return Prozent_erreicht;
    }

    public void setProzent_Soll(float prozent_Soll) {
        Prozent_Soll = prozent_Soll;
    }

    public float getProzent_Soll() {
        return Prozent_Soll;
    }

    public int getPerson_S() {
        return Person_S;
    }

    public void setPerson_S(int person_S) {
        Person_S = person_S;
    }

    public String getBeschreibung() {
        return Beschreibung;
    }

    public void setBeschreibung(String beschreibung) {
        Beschreibung = beschreibung;
    }

    public String getErfuellung_ab() {
        return Erfuellung_ab;
    }

    public void setErfuellung_ab(String erfuellung_ab) {
        Erfuellung_ab = erfuellung_ab;
    }

    public boolean isWettbewerbsbezogen() {
        return Wettbewerbsbezogen;
    }

    public void setWettbewerbsbezogen(boolean wettbewerbsbezogen) {
        Wettbewerbsbezogen = wettbewerbsbezogen;
    }

    public boolean isStandardziel() {
        return Standardziel;
    }

    public void setStandardziel(boolean standardziel) {
        Standardziel = standardziel;
    }

    public boolean isAusgewaehlt() {
        return ausgewaehlt;
    }

    public void setAusgewaehlt(boolean ausgewaehlt) {
        this.ausgewaehlt = ausgewaehlt;
    }

    public boolean isWaehlbar() {
        return waehlbar;
    }

    public void setWaehlbar(boolean waehlbar) {
        this.waehlbar = waehlbar;
    }
}
