/*
 * Serializable challenge entry with a Bezeichnung string, an int Person_S and an Icon string.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

/**
 * Declares no serialVersionUID, so Java derives one from the class shape, and changing its fields
 * or methods breaks reading older serialized copies.
 */
public class DynamicChallenge implements Serializable {
    private String Bezeichnung;
    private int Person_S;
    private String Icon;

    public String getBezeichnung() {
        return Bezeichnung;
    }
    public void setBezeichnung(String bezeichnung) {
        Bezeichnung = bezeichnung;
    }
    public int getPerson_S() {
        return Person_S;
    }
    public void setPerson_S(int person_S) {
        Person_S = person_S;
    }
    public String getIcon() {
        return Icon;
    }
    public void setIcon(String icon) {
        Icon = icon;
    }
}
