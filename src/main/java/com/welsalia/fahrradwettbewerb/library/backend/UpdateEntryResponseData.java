/*
 * Mutable holder for one set of results: kilometre figures for the user and the competition, CO2
 * and calorie values, a ranking, a trophy count and trophy strings, a URL, an OK-button text and
 * six label/value pairs. Each field is read and written only through its own getter and setter,
 * with no checks, conversions or derived values. Numeric fields start at 0 and object fields at
 * null, so a field that no setter has touched reads back as 0 or null.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class UpdateEntryResponseData {
	private float km_Person_Wettbewerb_aktuell; // Das sind die Kilometer des Nutzers fuer den aktuellen Wettbewerb
	private float km_Person_gesamt;  // Das sind die gesamten Kilometer des Nutzers fuer alle Wettbewerbe
	private float km_Wettbewerb_aktuell_gesamt;
	private float co2;
	private float cal;
	/**
	 * Stays 0 when the server omits it, like the other figures.
	 */
	private float Deckung_Bewegungsbedarf;
	/**
	 * Stays null until setRanking runs, so readers must check it before use, as they must for the
	 * LabelAndValue fields below.
	 */
	private Ranking ranking;
	/**
	 * Kept apart from the trophies array: nothing here keeps it equal to trophies.length, so the
	 * two can disagree when they are set independently.
	 */
	private int trophies_count;
	/**
	 * Null, not an empty array, until setTrophies runs.
	 */
	private String[] trophies;
	private String url;
	private String okButtonText;

	/**
	 * The six label/value pairs are independent of the float figures above, and no code here keeps
	 * them in step.
	 */
	private LabelAndValue km_user_challenge_current;
	private LabelAndValue km_user_challenge_compare;
	private LabelAndValue km_total_user;
	private LabelAndValue km_total_challenge;
	private LabelAndValue activity_percentage_user;
	private LabelAndValue number_participants_challenge;

	public float getKm_Person_Wettbewerb_aktuell() {
		return km_Person_Wettbewerb_aktuell;
	}

	public void setKm_Person_Wettbewerb_aktuell(float km_Person_Wettbewerb_aktuell) {
		this.km_Person_Wettbewerb_aktuell = km_Person_Wettbewerb_aktuell;
	}

	public float getKm_Person_gesamt() {
		return km_Person_gesamt;
	}

	public void setKm_Person_gesamt(float km_Person_gesamt) {
		this.km_Person_gesamt = km_Person_gesamt;
	}

	public float getKm_Wettbewerb_aktuell_gesamt() {
		return km_Wettbewerb_aktuell_gesamt;
	}

	public void setKm_Wettbewerb_aktuell_gesamt(float km_Wettbewerb_aktuell_gesamt) {
		this.km_Wettbewerb_aktuell_gesamt = km_Wettbewerb_aktuell_gesamt;
	}

	public float getCo2() {
		return co2;
	}

	public void setCo2(float co2) {
		this.co2 = co2;
	}

	public float getCal() {
		return cal;
	}

	public void setCal(float cal) {
		this.cal = cal;
	}

	public float getDeckung_Bewegungsbedarf() {
		return Deckung_Bewegungsbedarf;
	}

	/**
	 * The parameter differs from the field only in the case of its first letter, so this plain
	 * assignment writes the field without needing this.
	 */
	public void setDeckung_Bewegungsbedarf(float deckung_Bewegungsbedarf) {
		Deckung_Bewegungsbedarf = deckung_Bewegungsbedarf;
	}

	public Ranking getRanking() {
		return ranking;
	}

	public void setRanking(Ranking ranking) {
		this.ranking = ranking;
	}

	public int getTrophies_count() {
		return trophies_count;
	}

	public void setTrophies_count(int trophies_count) {
		this.trophies_count = trophies_count;
	}

	/**
	 * Returns the stored array itself, so writing into it changes this object's contents.
	 */
	public String[] getTrophies() {
		return trophies;
	}

	/**
	 * Stores the caller's array reference, so later changes the caller makes to that array show up
	 * here.
	 */
	public void setTrophies(String[] trophies) {
		this.trophies = trophies;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getOkButtonText() {
		return okButtonText;
	}

	public void setOkButtonText(String okButtonText) {
		this.okButtonText = okButtonText;
	}

	public LabelAndValue getKm_user_challenge_current() {
		return km_user_challenge_current;
	}

	public void setKm_user_challenge_current(LabelAndValue km_user_challenge_current) {
		this.km_user_challenge_current = km_user_challenge_current;
	}

	public LabelAndValue getKm_user_challenge_compare() {
		return km_user_challenge_compare;
	}

	public void setKm_user_challenge_compare(LabelAndValue km_user_challenge_compare) {
		this.km_user_challenge_compare = km_user_challenge_compare;
	}

	public LabelAndValue getKm_total_user() {
		return km_total_user;
	}

	public void setKm_total_user(LabelAndValue km_total_user) {
		this.km_total_user = km_total_user;
	}

	public LabelAndValue getKm_total_challenge() {
		return km_total_challenge;
	}

	public void setKm_total_challenge(LabelAndValue km_total_challenge) {
		this.km_total_challenge = km_total_challenge;
	}

	public LabelAndValue getActivity_percentage_user() {
		return activity_percentage_user;
	}

	public void setActivity_percentage_user(LabelAndValue activity_percentage_user) {
		this.activity_percentage_user = activity_percentage_user;
	}

	public LabelAndValue getNumber_participants_challenge() {
		return number_participants_challenge;
	}

	public void setNumber_participants_challenge(LabelAndValue number_participants_challenge) {
		this.number_participants_challenge = number_participants_challenge;
	}
}
