/*
 * Holds the current competition name and an array of FriendshipRaceDataEntry rows for a ranking
 * reply. Both fields stay null until they are set.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class RankingResponseData {

    // Bezeichnung_Wettbewerb_aktuell
    private String Bezeichnung_Wettbewerb_aktuell;

    public String getBezeichnung_Wettbewerb_aktuell() {
        return Bezeichnung_Wettbewerb_aktuell;
    }

    public void setBezeichnung_Wettbewerb_aktuell(String bezeichnung_Wettbewerb_aktuell) {
        Bezeichnung_Wettbewerb_aktuell = bezeichnung_Wettbewerb_aktuell;
    }

    // Freundschaftsrennen ranking
    private FriendshipRaceDataEntry[] Freundschaftsrennen;

    /**
     * Returns the stored array itself rather than a copy, so changes to its elements are shared.
     */
    public FriendshipRaceDataEntry[] getFreundschaftsrennen() {
        return Freundschaftsrennen;
    }

    public void setFreundschaftsrennen(FriendshipRaceDataEntry[] entrys) {
        Freundschaftsrennen = entrys;
    }

}
