/*
 * Request describing a goal to save: S_Person, an optional S_Ziel, title, description, a float
 * value, a Wettbewerbsbezogen flag, the Erfuellung_ab and Erfuellung_bis strings, and secure.
 * Every accessor stores or returns its field unchanged, so whoever fills the request must meet any
 * range or format rule.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class SaveCustomGoalRequest extends BaseRequest {

	private int S_Person;
    /**
     * Boxed Integer, so unlike the int S_Person, which reads 0 when unset, it can stay null.
     */
    private Integer S_Ziel;
    private String title;
    private String description;
    private float value;
    /**
     * Defaults to false when never set.
     */
    private boolean Wettbewerbsbezogen;
    /**
     * Plain strings; no date format is parsed or checked here.
     */
    private String Erfuellung_ab;
    private String Erfuellung_bis;
	private String secure;
	
	public int getS_Person() {
		return S_Person;
	}
	public void setS_Person(int s_Person) {
		S_Person = s_Person;
	}
	public Integer getS_Ziel() {
        return S_Ziel;
    }
    public void setS_Ziel(Integer s_Ziel) {
        S_Ziel = s_Ziel;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public float getValue() {
        return value;
    }
    public void setValue(float value) {
        this.value = value;
    }
    public boolean isWettbewerbsbezogen() {
        return Wettbewerbsbezogen;
    }
    public void setWettbewerbsbezogen(boolean wettbewerbsbezogen) {
        Wettbewerbsbezogen = wettbewerbsbezogen;
    }
    public String getErfuellung_ab() {
        return Erfuellung_ab;
    }
    public void setErfuellung_ab(String erfuellung_ab) {
        Erfuellung_ab = erfuellung_ab;
    }
    public String getErfuellung_bis() {
        return Erfuellung_bis;
    }
    public void setErfuellung_bis(String erfuellung_bis) {
        Erfuellung_bis = erfuellung_bis;
    }
	public String getSecure() {
		return secure;
	}
	public void setSecure(String secure) {
		this.secure = secure;
	}
}
