/*
 * Collects the fields of a record request: a float value, Hoehenmeter, pausetime, submission_type,
 * S_Rad, a date string, the gpsTracked and dienstfahrt flags, userInfo, start and end points, and
 * the secure string. Setters store exactly what they get, and nothing is validated or computed
 * here. Hoehenmeter is an Integer and may stay null, while the primitive value, pausetime and
 * S_Rad read 0 and the flags read false when unset.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class RecordRequest extends BaseRequest {

    private float value;

    /**
     * A primitive float, so an unset value reads 0.0, which cannot be told apart from a real zero.
     */
    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    // Höhenmeter
    private Integer Hoehenmeter;

    /**
     * Returns an Integer that is null until setHoehenmeter runs; unboxing it into an int while it
     * is null throws a NullPointerException.
     */
    public Integer getHoehenmeter() {
        return Hoehenmeter;
    }

    public void setHoehenmeter(Integer hoehenmeter) {
        Hoehenmeter = hoehenmeter;
    }

    // Pausetime
    private int pausetime;

    /**
     * A primitive int that defaults to 0 when no pause time is set.
     */
    public int getPausetime() {
        return pausetime;
    }

    public void setPausetime(int pausetime) {
        this.pausetime = pausetime;
    }

    // Submission type
    private String submission_type;

    /**
     * Returns the string as given; no allowed values are checked here.
     */
    public String getSubmission_type() {
        return submission_type;
    }

    public void setSubmission_type(String submission_type) {
        this.submission_type = submission_type;
    }

    // Rad
    private int S_Rad;

    public int getS_Rad() {
        return S_Rad;
    }

    public void setS_Rad(int s_rad) {
        S_Rad = s_rad;
    }

    // Datum
    private String date;

    /**
     * The date is kept as a plain string, and no format is enforced or parsed in this class.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    // gpsTracked
    private boolean gpsTracked;

    /**
     * Defaults to false, so a request built without calling setGpsTracked reads as not
     * GPS-tracked.
     */
    public boolean isGpsTracked() {
        return gpsTracked;
    }

    public void setGpsTracked(boolean gpsTracked) {
        this.gpsTracked = gpsTracked;
    }

    // Is this a "Dienstfahrt"?
    private boolean dienstfahrt;

    /**
     * Set independently of start and end; nothing here requires those points when the flag is
     * true, or clears them when it is false.
     */
    public boolean isDienstfahrt() {
        return dienstfahrt;
    }

    public void setDienstfahrt(boolean dienstfahrt) {
        this.dienstfahrt = dienstfahrt;
    }

    // userInfo
    private String userInfo;

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    // Start
    private DienstfahrtPointData start;

    /**
     * Returns the DienstfahrtPointData object as set, or null when no start point was given.
     */
    public DienstfahrtPointData getStart() {
        return start;
    }

    public void setStart(DienstfahrtPointData start) {
        this.start = start;
    }

    // End
    private DienstfahrtPointData end;

    /**
     * Returns the end point object, which is null until setEnd runs; start and end are never
     * compared here.
     */
    public DienstfahrtPointData getEnd() {
        return end;
    }

    public void setEnd(DienstfahrtPointData end) {
        this.end = end;
    }

    // secure
    private String secure;

    public String getSecure() {
        return secure;
    }

    public void setSecure(String secure) {
        this.secure = secure;
    }

}
