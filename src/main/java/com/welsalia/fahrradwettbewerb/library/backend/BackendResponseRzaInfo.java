/*
 * Plain data holder with five String fields and two Boolean fields, each exposed through an
 * unchecked getter and setter.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class BackendResponseRzaInfo {
    private String Bezeichnung;
    private String Logo;
    /**
     * Kept as a String with no parsing or range check here, so start, end and bearbeitbar_bis hold
     * whatever text was set.
     */
    private String start;
    private String end;
    private String bearbeitbar_bis;
    /**
     * Boolean wrappers rather than boolean, so both flags may be null as well as true or false;
     * unboxing a null one into a boolean throws NullPointerException.
     */
    private Boolean EintragAlsFahrt;
    private Boolean heuteSchonEingetragen;

    public String getBezeichnung() {
        return Bezeichnung;
    }
    public void setBezeichnung(String bezeichnung) {
        Bezeichnung = bezeichnung;
    }
    public String getLogo() {
        return Logo;
    }
    public void setLogo(String logo) {
        Logo = logo;
    }
    public String getStart() {
        return start;
    }
    public void setStart(String start) {
        this.start = start;
    }
    public String getEnd() {
        return end;
    }
    public void setEnd(String end) {
        this.end = end;
    }
    public String getBearbeitbar_bis() {
        return bearbeitbar_bis;
    }
    public void setBearbeitbar_bis(String bearbeitbar_bis) {
        this.bearbeitbar_bis = bearbeitbar_bis;
    }
    public Boolean getEintragAlsFahrt() {
        return EintragAlsFahrt;
    }
    public void setEintragAlsFahrt(Boolean eintragAlsFahrt) {
        EintragAlsFahrt = eintragAlsFahrt;
    }
    public Boolean heuteSchonEingetragen() {
        return heuteSchonEingetragen;
    }
    public void setHeuteSchonEingetragen(Boolean heuteSchonEingetragen) {
        this.heuteSchonEingetragen = heuteSchonEingetragen;
    }
}
