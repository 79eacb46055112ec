/*
 * Holds the Ausgewaehlt array of DynamicChallenge; the getter returns the stored array itself, so
 * edits through it change this object.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class DynamicChallengesResponseData {
    private DynamicChallenge[] Ausgewaehlt;

    public DynamicChallenge[] getAusgewaehlt() {
        return Ausgewaehlt;
    }

    public void setAusgewaehlt(DynamicChallenge[] ausgewaehlt) {
        Ausgewaehlt = ausgewaehlt;
    }
}
