/*
 * Holds two int rankings and two nested rank objects, of types Zielgruppe and Gesamtrang. It is
 * Serializable, so a Ranking can be written out and read back with its fields, as long as any
 * non-null Zielgruppe and Gesamtrang values are serializable too. The ints read 0 when unset.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

public class Ranking implements Serializable {

    /**
     * Java serialization checks this number when reading a Ranking back; changing it breaks
     * reading of instances written earlier.
     */
    private static final long serialVersionUID = 1010214546862225136L;

    // Freundschaftsrennen
    private int Freundschaftsrennen;

    public int getFreundschaftsrennen() {
        return Freundschaftsrennen;
    }

    public void setFreundschaftsrennen(int freundschaftsrennnen) {
        Freundschaftsrennen = freundschaftsrennnen;
    }

    // Teamrennen
    private int Teamrennen;

    public int getTeamrennen() {
        return Teamrennen;
    }

    public void setTeamrennen(int teamrennen) {
        Teamrennen = teamrennen;
    }

    // Zielgruppe
    private Zielgruppe Zielgruppe;

    /**
     * The field has the same name as its type Zielgruppe; in the type position of this signature,
     * the simple name still refers to the type.
     */
    public Zielgruppe getZielgruppe() {
        return Zielgruppe;
    }

    public void setZielgruppe(Zielgruppe zielgruppe) {
        Zielgruppe = zielgruppe;
    }

    // Gesamt
    private Gesamtrang Gesamt;

    /**
     * Returns the Gesamtrang object, or null if setGesamt never ran.
     */
    public Gesamtrang getGesamt() {
        return Gesamt;
    }

    public void setGesamt(Gesamtrang gesamt) {
        Gesamt = gesamt;
    }

}
