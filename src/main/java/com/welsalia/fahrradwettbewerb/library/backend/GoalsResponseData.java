/*
 * Groups goals into three Goal arrays, Ausgewaehlt, Standardziel and Eigene, each null until set.
 * The accessors pass the array references through without copying, so writing into a returned
 * array also changes this object.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * Model for goals response data.
 *
 */
public class GoalsResponseData {
    private Goal[] Ausgewaehlt;
    private Goal[] Standardziel;
    private Goal[] Eigene;

    public Goal[] getAusgewaehlt() {
        return Ausgewaehlt;
    }

    public void setAusgewaehlt(Goal[] ausgewaehlt) {
        Ausgewaehlt = ausgewaehlt;
    }

    public Goal[] getStandardziel() {
        return Standardziel;
    }

    public void setStandardziel(Goal[] standardziel) {
        Standardziel = standardziel;
    }

    public Goal[] getEigene() {
        return Eigene;
    }

    public void setEigene(Goal[] eigene) {
        Eigene = eigene;
    }
}
