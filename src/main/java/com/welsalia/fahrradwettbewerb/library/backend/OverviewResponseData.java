/*
 * Gathers the data of one overview reply. It holds several float figures, the current competition
 * name, a Ranking, arrays of bikes, friends, trophies, trophy data and POI challenges, a
 * new-message count, rza info, a settings link, weather tool settings, the Boolean
 * kobold_teilnahme and seven LabelAndValue figures. Every field is set and read only through its
 * own setter and getter, and nothing is computed here. Primitive fields read 0 when unset, while
 * objects, arrays and the Boolean stay null, so readers must check those before use.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class OverviewResponseData {

    /**
     * A primitive float, so it reads 0.0 rather than null when the reply never sets it, and a real
     * zero cannot be told apart from a missing value.
     */
    private float km_Person_Wettbewerb_aktuell;

    public float getKm_Person_Wettbewerb_aktuell() {
        return km_Person_Wettbewerb_aktuell;
    }

    public void setKm_Person_Wettbewerb_aktuell(float km_Person_Wettbewerb_aktuell) {
        this.km_Person_Wettbewerb_aktuell = km_Person_Wettbewerb_aktuell;
    }

    // km_Person_gesamt
    private float km_Person_gesamt;

    /**
     * Also a primitive float, with the same 0.0 default as the field above it.
     */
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

    // CO2
    private float co2;

    /**
     * Returns 0.0 if setCo2 never ran; no CO2 value is derived from the kilometre fields here.
     */
    public float getCo2() {
        return co2;
    }

    public void setCo2(float co2) {
        this.co2 = co2;
    }

    // Kalorien
    private float cal;

    /**
     * Returns the stored float as set; it is not calculated from any distance value in this class.
     */
    public float getCal() {
        return cal;
    }

    public void setCal(float cal) {
        this.cal = cal;
    }

    // Deckung_Bewegungsbedarf
    private float Deckung_Bewegungsbedarf;

    public float getDeckung_Bewegungsbedarf() {
        return Deckung_Bewegungsbedarf;
    }

    public void setDeckung_Bewegungsbedarf(float deckung_Bewegungsbedarf) {
        Deckung_Bewegungsbedarf = deckung_Bewegungsbedarf;
    }

    // Bezeichnung_Wettbewerb_aktuell
    private String Bezeichnung_Wettbewerb_aktuell;

    /**
     * Returns null when unset, unlike the float fields, which fall back to 0.0.
     */
    public String getBezeichnung_Wettbewerb_aktuell() {
        return Bezeichnung_Wettbewerb_aktuell;
    }

    public void setBezeichnung_Wettbewerb_aktuell(String bezeichnung_Wettbewerb_aktuell) {
        Bezeichnung_Wettbewerb_aktuell = bezeichnung_Wettbewerb_aktuell;
    }

    // Ranking
    private Ranking ranking;

    /**
     * Returns the Ranking object itself. Ranking is Serializable, while this class does not
     * implement Serializable.
     */
    public Ranking getRanking() {
        return ranking;
    }

    public void setRanking(Ranking ranking) {
        this.ranking = ranking;
    }

    // Räder
    private Bike[] Raeder;

    /**
     * Returns the stored Bike array itself, so changes to its elements are visible to every holder
     * of this object; it is null if setRaeder never ran.
     */
    public Bike[] getRaeder() {
        return Raeder;
    }

    public void setRaeder(Bike[] raeder) {
        Raeder = raeder;
    }

    // Friends
    private Friend[] friends;

    /**
     * Same as the bike array: it returns the held Friend array reference, or null when unset.
     */
    public Friend[] getFriends() {
        return friends;
    }

    public void setFriends(Friend[] friends) {
        this.friends = friends;
    }

    // trophies_count
    private int trophies_count;

    /**
     * Stored apart from the trophies array; nothing here derives this count from trophies.length
     * or keeps the two equal.
     */
    public int getTrophies_count() {
        return trophies_count;
    }

    public void setTrophies_count(int trophies_count) {
        this.trophies_count = trophies_count;
    }

    // Trophies
    private String[] trophies;

    /**
     * Holds plain strings, while trophy_set holds TrophyData objects; the two arrays are set
     * separately and never linked here.
     */
    public String[] getTrophies() {
        return trophies;
    }

    public void setTrophies(String[] trophies) {
        this.trophies = trophies;
    }

    // Trophy set
    private TrophyData[] trophy_set;

    public TrophyData[] getTrophy_set() {
        return trophy_set;
    }

    public void setTrophy_set(TrophyData[] trophy_set) {
        this.trophy_set = trophy_set;
    }

    // Nachrichten
    private int newMessages;

    /**
     * A primitive int, so it reads 0 when unset, which looks the same as a reply with no new
     * messages.
     */
    public int getNewMessages() {
        return newMessages;
    }

    public void setNewMessages(int newMessages) {
        this.newMessages = newMessages;
    }

    // Rza
    private BackendResponseRzaInfo rza;

    /**
     * Returns the BackendResponseRzaInfo object as set, or null.
     */
    public BackendResponseRzaInfo getRza() {
        return rza;
    }

    public void setRza(BackendResponseRzaInfo rza) {
        this.rza = rza;
    }

    // Settings Link
    private String settingsLink;

    /**
     * Returns the link string unchanged; it is not parsed or checked here.
     */
    public String getSettingsLink() {
        return settingsLink;
    }

    public void setSettingsLink(String settingsLink) {
        this.settingsLink = settingsLink;
    }

    // Weather tool settings
    private WeatherTool weatherTool;

    /**
     * Returns the WeatherTool object as set, or null when the reply has none.
     */
    public WeatherTool getWeatherTool() {
        return weatherTool;
    }

    public void setWeatherTool(WeatherTool weatherTool) {
        this.weatherTool = weatherTool;
    }

    // kobold_teilnahme
    private Boolean kobold_teilnahme;

    /**
     * Uses the Boolean wrapper, so the value can be null as well as true or false; unboxing a null
     * into a boolean throws a NullPointerException.
     */
    public Boolean getKobold_teilnahme() {
        return kobold_teilnahme;
    }

    public void setKobold_teilnahme(Boolean kobold_teilnahme) {
        this.kobold_teilnahme = kobold_teilnahme;
    }

    // poi_challenges_data
    private POIChallenge[] poi_challenges_data;

    /**
     * Returns the stored POIChallenge array reference, which is null when no challenges were set.
     */
    public POIChallenge[] getPoi_challenges_data() {
        return poi_challenges_data;
    }

    public void setPoi_challenges_data(POIChallenge[] poi_challenges_data) {
        this.poi_challenges_data = poi_challenges_data;
    }

    // km_user_challenge_current
    private LabelAndValue km_user_challenge_current;

    /**
     * This getter and the six after it each return a separate LabelAndValue object, and each one
     * stays null until its own setter runs.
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

    public LabelAndValue getNumber_participants_challenge() {
        return number_participants_challenge;
    }

    public void setNumber_participants_challenge(LabelAndValue number_participants_challenge) {
        this.number_participants_challenge = number_participants_challenge;
    }

    // rza_journey_percentage
    private LabelAndValue rza_journey_percentage;

    /**
     * Only this class has this figure; RecordResponseData holds the other six LabelAndValue fields
     * listed above it.
     */
    public LabelAndValue getRza_journey_percentage() {
        return rza_journey_percentage;
    }

    public void setRza_journey_percentage(LabelAndValue rza_journey_percentage) {
        this.rza_journey_percentage = rza_journey_percentage;
    }

}
