/*
 * Holds a record reply. It has url, okButtonText and view strings, the same six float figures as
 * OverviewResponseData, the current competition name, a Ranking, a trophy count and trophy names,
 * and six LabelAndValue figures. Every value is stored and returned as given, and none is derived
 * here. Unset floats and ints read 0, while strings, arrays and objects stay null.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class RecordResponseData {

    // url
    private String url;

    /**
     * Returns the url string unchanged; it is not parsed or validated here.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    // okButtonText
    private String okButtonText;

    /**
     * Returns the button text as set, or null when the reply has none.
     */
    public String getOkButtonText() {
        return okButtonText;
    }

    public void setOkButtonText(String okButtonText) {
        this.okButtonText = okButtonText;
    }

    // view
    private String view;

    /**
     * Returns the view string unchanged; no allowed values are checked in this class.
     */
    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    // km_Person_Wettbewerb_aktuell
    private float km_Person_Wettbewerb_aktuell;

    /**
     * A primitive float, so it reads 0.0 rather than null when unset.
     */
    public float getKm_Person_Wettbewerb_aktuell() {
        return km_Person_Wettbewerb_aktuell;
    }

    public void setKm_Person_Wettbewerb_aktuell(float km_Person_Wettbewerb_aktuell) {
        this.km_Person_Wettbewerb_aktuell = km_Person_Wettbewerb_aktuell;
    }

    // km_Person_gesamt
    private float km_Person_gesamt;

    public float getKm_Person_gesamt() {
        return km_Person_gesamt;
    }

    public void setKm_Person_gesamt(float km_Person_gesamt) {
        this.km_Person_gesamt = km_Person_gesamt;
    }

    // km_Wettbewerb_aktuell_gesamt
    private float km_Wettbewerb_aktuell_gesamt;

    public float getKm_Wettbewerb_aktuell_gesamt() {
        return km_Wettbewerb_aktuell_gesamt;
    }

    public void setKm_Wettbewerb_aktuell_gesamt(float km_Wettbewerb_aktuell_gesamt) {
        this.km_Wettbewerb_aktuell_gesamt = km_Wettbewerb_aktuell_gesamt;
    }

    // Kohlenstoffdioxid
    private float co2;

    /**
     * Returns the float as set; no CO2 value is computed from the kilometre fields.
     */
    public float getCo2() {
        return co2;
    }

    public void setCo2(float co2) {
        this.co2 = co2;
    }

    // Kalorien
    private float cal;

    public float getCal() {
        return cal;
    }

    public void setCal(float cal) {
        this.cal = cal;
    }

    // Deckung_Bewegungsbedarf
    private float Deckung_Bewegungsbedarf;

    /**
     * Stored as given; it is not derived from the kilometre or calorie figures here.
     */
    public float getDeckung_Bewegungsbedarf() {
        return Deckung_Bewegungsbedarf;
    }

    public void setDeckung_Bewegungsbedarf(float deckung_Bewegungsbedarf) {
        Deckung_Bewegungsbedarf = deckung_Bewegungsbedarf;
    }

    /** Bezeichnung des aktuellen Wettbewerbs. */
    private String Bezeichnung_Wettbewerb_aktuell;

    public String getBezeichnung_Wettbewerb_aktuell() {
        return Bezeichnung_Wettbewerb_aktuell;
    }

    public void setBezeichnung_Wettbewerb_aktuell(String bezeichnung_Wettbewerb_aktuell) {
        Bezeichnung_Wettbewerb_aktuell = bezeichnung_Wettbewerb_aktuell;
    }

    /** Ranking. */
    private Ranking ranking;

    /**
     * Returns the same Serializable Ranking type that OverviewResponseData uses, or null when
     * unset.
     */
    public Ranking getRanking() {
        return ranking;
    }

    public void setRanking(Ranking ranking) {
        this.ranking = ranking;
    }

    /** Anzahl an Trophäen */
    private int trophies_count;

    /**
     * Stored separately from the trophies array; nothing here keeps this count equal to
     * trophies.length.
     */
    public int getTrophies_count() {
        return trophies_count;
    }

    public void setTrophies_count(int trophies_count) {
        this.trophies_count = trophies_count;
    }

    /** Liste der Trophäennamen. */
    private String[] trophies;

    /**
     * Returns the stored array reference itself, which is null if setTrophies never ran.
     */
    public String[] getTrophies() {
        return trophies;
    }

    public void setTrophies(String[] trophies) {
        this.trophies = trophies;
    }

    // km_user_challenge_current
    private LabelAndValue km_user_challenge_current;

    /**
     * This getter and the five after it each return their own LabelAndValue, and each one is null
     * until its own setter runs.
     */
    public LabelAndValue getKm_user_challenge_current() {
        return km_user_challenge_current;
    }

    public void setKm_user_challenge_current(LabelAndValue km_user_challenge_current) {
        this.km_user_challenge_current = km_user_challenge_current;
    }

    // km_user_challenge_compare
    private LabelAndValue km_user_challenge_compare;

    public LabelAndValue getKm_user_challenge_compare() {
        return km_user_challenge_compare;
    }

    public void setKm_user_challenge_compare(LabelAndValue km_user_challenge_compare) {
        this.km_user_challenge_compare = km_user_challenge_compare;
    }

    // km_total_user
    private LabelAndValue km_total_user;

    public LabelAndValue getKm_total_user() {
        return km_total_user;
    }

    public void setKm_total_user(LabelAndValue km_total_user) {
        this.km_total_user = km_total_user;
    }

    // km_total_challenge
    private LabelAndValue km_total_challenge;

    public LabelAndValue getKm_total_challenge() {
        return km_total_challenge;
    }

    public void setKm_total_challenge(LabelAndValue km_total_challenge) {
        this.km_total_challenge = km_total_challenge;
    }

    // activity_percentage_user
    private LabelAndValue activity_percentage_user;

    public LabelAndValue getActivity_percentage_user() {
        return activity_percentage_user;
    }

    public void setActivity_percentage_user(LabelAndValue activity_percentage_user) {
        this.activity_percentage_user = activity_percentage_user;
    }

    // number_participants_challenge
    private LabelAndValue number_participants_challenge;

    /**
     * Last of the six LabelAndValue figures; this class has no rza_journey_percentage field,
     * unlike OverviewResponseData.
     */
    public LabelAndValue getNumber_participants_challenge() {
        return number_participants_challenge;
    }

    public void setNumber_participants_challenge(LabelAndValue number_participants_challenge) {
        this.number_participants_challenge = number_participants_challenge;
    }

}
