/*
 * Holds the data part of a login reply as a plain bean: identifiers and names, float totals,
 * nested Ranking, AppConfig, WeatherTool and BackendResponseRzaInfo objects, arrays of trophies,
 * TrophyData, Bike, Friend and POIChallenge, and seven LabelAndValue pairs. Every accessor stores
 * or returns its value unchanged, with no validation, conversion or copying. Primitive fields read
 * 0 when never set, while strings, arrays and nested objects read null, so consumers must check
 * those before use. LoginResponse carries one instance through getData.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * POJO for login response data.
 *
 */
public class LoginResponseData {
    private int S_Person;
    /**
     * api_token is an ordinary String field; it is returned as stored, and nothing in this class
     * clears it.
     */
    private String api_token;
    private String vorname;
    private String nachname;
    private String username;
    /**
     * The float totals default to 0.0f, so a missing value cannot be told apart from a real zero.
     */
    private float km_Person_Wettbewerb_aktuell;
    private float km_Person_gesamt;
    private float km_Wettbewerb_aktuell_gesamt;
    private float co2;
    private float Deckung_Bewegungsbedarf;
    private float cal;
    private String Bezeichnung_Wettbewerb_aktuell;
    private Ranking ranking;
    /**
     * trophies_count is kept separately, and nothing here ties it to trophies.length; a count of 3
     * can arrive with an array of any length, or with null.
     */
    private int trophies_count;
    private String[] trophies;
    private TrophyData[] trophy_set;
    private Bike[] Raeder;
    private Friend[] friends;
    private String url;
    private BackendResponseRzaInfo rza;
    /**
     * platform and newMessages are plain ints with no range check, and both read 0 until set.
     */
    private int platform;
    private AppConfig app_config;
    private int newMessages;
    private String settingsLink;
    private String postLoginLink;
    private String okButtonText;
    private WeatherTool weatherTool;
    private POIChallenge[] poi_challenges_data;

    /**
     * Each LabelAndValue reference may be null independently of the others; no getter supplies a
     * default object.
     */
    private LabelAndValue km_user_challenge_current;
    private LabelAndValue km_user_challenge_compare;
    private LabelAndValue km_total_user;
    private LabelAndValue km_total_challenge;
    private LabelAndValue activity_percentage_user;
    private LabelAndValue number_participants_challenge;
    private LabelAndValue rza_journey_percentage;

    /**
     * Returns null when the reply carried no app_config, so callers must check before reading
     * settings from it.
     */
    public AppConfig getApp_config() {
        return app_config;
    }

    public void setApp_config(AppConfig app_config) {
        this.app_config = app_config;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public int getS_Person() {
        return S_Person;
    }

    public void setS_Person(int s_Person) {
        S_Person = s_Person;
    }

    public String getApi_token() {
        return api_token;
    }

    public void setApi_token(String api_token) {
        this.api_token = api_token;
    }

    public String getVorname() {
        return vorname;
    }

    public void setVorname(String vorname) {
        this.vorname = vorname;
    }

    public String getNachname() {
        return nachname;
    }

    public void setNachname(String nachname) {
        this.nachname = nachname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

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

    public float getDeckung_Bewegungsbedarf() {
        return Deckung_Bewegungsbedarf;
    }

    public void setDeckung_Bewegungsbedarf(float deckung_Bewegungsbedarf) {
        Deckung_Bewegungsbedarf = deckung_Bewegungsbedarf;
    }

    public float getCal() {
        return cal;
    }

    public void setCal(float cal) {
        this.cal = cal;
    }

    public String getBezeichnung_Wettbewerb_aktuell() {
        return Bezeichnung_Wettbewerb_aktuell;
    }

    public void setBezeichnung_Wettbewerb_aktuell(String bezeichnung_Wettbewerb_aktuell) {
        Bezeichnung_Wettbewerb_aktuell = bezeichnung_Wettbewerb_aktuell;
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
     * Returns the array itself, not a copy, so writing into it changes this object; the other
     * array getters behave the same way.
     */
    public String[] getTrophies() {
        return trophies;
    }

    public void setTrophies(String[] trophies) {
        this.trophies = trophies;
    }

    public TrophyData[] getTrophy_set() {
        return trophy_set;
    }

    public void setTrophy_set(TrophyData[] trophy_set) {
        this.trophy_set = trophy_set;
    }

    /**
     * Raeder may be null or empty; nothing here distinguishes the two cases or replaces null with
     * an empty array.
     */
    public Bike[] getRaeder() {
        return Raeder;
    }

    public void setRaeder(Bike[] raeder) {
        Raeder = raeder;
    }

    public Friend[] getFriends() {
        return friends;
    }

    public void setFriends(Friend[] friends) {
        this.friends = friends;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public BackendResponseRzaInfo getRza() {
        return rza;
    }

    public void setRza(BackendResponseRzaInfo rza) {
        this.rza = rza;
    }

    public int getNewMessages() {
        return newMessages;
    }

    public void setNewMessages(int newMessages) {
        this.newMessages = newMessages;
    }

    public String getSettingsLink() {
        return settingsLink;
    }

    public void setSettingsLink(String settingsLink) {
        this.settingsLink = settingsLink;
    }

    public String getPostLoginLink() {
        return postLoginLink;
    }

    public void setPostLoginLink(String postLoginLink) {
        this.postLoginLink = postLoginLink;
    }

    public String getOkButtonText() {
        return okButtonText;
    }

    public void setOkButtonText(String okButtonText) {
        this.okButtonText = okButtonText;
    }

    public WeatherTool getWeatherTool() {
        return weatherTool;
    }

    public void setWeatherTool(WeatherTool weatherTool) {
        this.weatherTool = weatherTool;
    }

    /**
     * Returns the stored POIChallenge array reference unchanged, or null if it was never set.
     */
    public POIChallenge[] getPoi_challenges_data() {
        return poi_challenges_data;
    }

    public void setPoi_challenges_data(POIChallenge[] poi_challenges_data) {
        this.poi_challenges_data = poi_challenges_data;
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

    /**
     * Like the other LabelAndValue getters, returns the stored reference unchanged, or null if it
     * was never set.
     */
    public LabelAndValue getRza_journey_percentage() {
        return rza_journey_percentage;
    }

    public void setRza_journey_percentage(LabelAndValue rza_journey_percentage) {
        this.rza_journey_percentage = rza_journey_percentage;
    }
}
