/*
 * Serializable holder for one timeline item, with many fields that may or may not be filled. No
 * accessor reads type, so nothing here ties which fields are set to the kind of event. Every
 * accessor stores and returns values as given, except setS_Aktion, which turns a null Integer into
 * 0. Primitive fields read 0 or false when unset, while the Float fields can stay null.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

public class TimelineEvent implements Serializable {

	/**
	 * Java serialization compares this constant when reading, so keeping it fixed lets instances
	 * written before a compatible field change still load; changing it makes them fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -3930731294774554524L;

	private String type;
	/**
	 * Primitive float fields like this one read 0.0 when unset and cannot express an absent value.
	 */
	private float km;
	private String icon;
	private String title;
	private String description;
	private String datum;
	/**
	 * datum and datetime are separate strings, and neither is derived from the other here.
	 */
	private String datetime;
	/**
	 * Boolean fields like this default to false until set.
	 */
	private boolean shareable;
	/**
	 * Stored only; nothing in this class sorts or compares by it.
	 */
	private int priority;
	private int S_Fahrt;
	private int S_Rad;
	private String Rad_name;
	/**
	 * Kept as an int even though its setter takes an Integer; see setS_Aktion.
	 */
	private int S_Aktion;
	private int S_PoI;
	private String submission_type;
	/**
	 * These boxed Float fields can be null when no value was given, and unboxing a null into a
	 * float throws NullPointerException.
	 */
	private Float value;
	private Float distanz_darstellung;
	private Float Zaehlerwechsel;
	private Float Hoehenmeter;
	private String userInfo;
	private boolean dienstfahrt;
	private int message_id;
	private String subject;
	private String sender_name;
	private String message;
	private int S_Ziel;
	private float km_Leistung;
	/**
	 * Percentages are stored as given; no range such as 0 to 100 is enforced here.
	 */
	private float Prozent_erreicht;
	private float Prozent_Soll;
	/**
	 * Kept as strings with no date parsing, the same as in SaveCustomGoalRequest.
	 */
	private String Erfuellung_ab;
	private String Erfuellung_bis;
	private int sender_id;
	private boolean read;
	private boolean system_message;
	private String link;
	private String targetView;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public float getKm() {
		return km;
	}

	public void setKm(float km) {
		this.km = km;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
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

	public String getDatum() {
		return datum;
	}

	public void setDatum(String datum) {
		this.datum = datum;
	}
	
	public String getDatetime() {
	    return datetime;
	}

	public void setDatetime(String datetime) {
	    this.datetime = datetime;
	}

	public boolean isShareable() {
		return shareable;
	}

	public void setShareable(boolean shareable) {
		this.shareable = shareable;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTargetView() {
        return targetView;
    }

    public void setTargetView(String targetView) {
        this.targetView = targetView;
    }

    public int getS_Fahrt() {
        return S_Fahrt;
    }

    public void setS_Fahrt(int s_Fahrt) {
        S_Fahrt = s_Fahrt;
    }

    public int getS_Rad() {
        return S_Rad;
    }

    public void setS_Rad(int s_Rad) {
        S_Rad = s_Rad;
    }

    public String getRad_name() {
        return Rad_name;
    }

    public void setRad_name(String rad_name) {
        Rad_name = rad_name;
    }

    public String getSubmission_type() {
        return submission_type;
    }

    public void setSubmission_type(String submission_type) {
        this.submission_type = submission_type;
    }

    public Float getZaehlerwechsel() {
        return Zaehlerwechsel;
    }

    public void setZaehlerwechsel(Float zaehlerwechsel) {
        Zaehlerwechsel = zaehlerwechsel;
    }

    /**
     * May return null, unlike getKm, which always yields a number.
     */
    public Float getValue() {
        return value;
    }

    public void setValue(Float value) {
        this.value = value;
    }

    public Float getDistanz_darstellung() {
        return distanz_darstellung;
    }

    public void setDistanz_darstellung(Float distanz_darstellung) {
        this.distanz_darstellung = distanz_darstellung;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Float here, while UpdateEntryRequest keeps Hoehenmeter as an Integer, so copying between the
     * two needs an explicit conversion.
     */
    public Float getHoehenmeter() {
        return Hoehenmeter;
    }

    public void setHoehenmeter(Float hoehenmeter) {
        Hoehenmeter = hoehenmeter;
    }

    public boolean isDienstfahrt() {
        return dienstfahrt;
    }

    public void setDienstfahrt(boolean dienstfahrt) {
        this.dienstfahrt = dienstfahrt;
    }

    public int getMessage_id() {
        return message_id;
    }

    public void setMessage_id(int message_id) {
        this.message_id = message_id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getS_Ziel() {
        return S_Ziel;
    }

    public void setS_Ziel(int s_Ziel) {
        S_Ziel = s_Ziel;
    }

    public float getKm_Leistung() {
        return km_Leistung;
    }

    public void setKm_Leistung(float km_Leistung) {
        this.km_Leistung = km_Leistung;
    }

    public float getProzent_erreicht() {
        return Prozent_erreicht;
    }

    public void setProzent_erreicht(float prozent_erreicht) {
        Prozent_erreicht = prozent_erreicht;
    }

    public float getProzent_Soll() {
        return Prozent_Soll;
    }

    public void setProzent_Soll(float prozent_Soll) {
        Prozent_Soll = prozent_Soll;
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

    public int getSender_id() {
        return sender_id;
    }

    public void setSender_id(int sender_id) {
        this.sender_id = sender_id;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isSystem_message() {
        return system_message;
    }

    public void setSystem_message(boolean system_message) {
        this.system_message = system_message;
    }

    public int getS_Aktion() {
        return S_Aktion;
    }

    /**
     * Takes a boxed Integer and maps null to 0, so getS_Aktion can return a plain int. For
     * example, setS_Aktion(null) makes getS_Aktion() return 0, and setS_Aktion(12) makes it return
     * 12. After this mapping, a stored 0 cannot be told apart from a null input.
     */
    public void setS_Aktion(Integer s_Aktion) {
        S_Aktion = (s_Aktion == null ? 0 : s_Aktion);
    }

    public int getS_PoI() {
        return S_PoI;
    }

    /**
     * Unlike setS_Aktion, this takes a primitive int, so passing a null Integer here throws
     * NullPointerException on unboxing.
     */
    public void setS_PoI(int s_PoI) {
        S_PoI = s_PoI;
    }
}
