/*
 * Request pairing S_Person and secure with an array of Kobold_id strings and the POIType they
 * belong to. All four fields are stored and returned without checks.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import com.welsalia.fahrradwettbewerb.library.POIType;

public class SaveFoundPOIsRequest extends BaseRequest {

    private int S_Person;
    private String[] Kobold_id;
    private String secure;
    private POIType poiType;

    public int getS_Person() {
        return S_Person;
    }
    public void setS_Person(int s_Person) {
        S_Person = s_Person;
    }
    /**
     * Returns the stored array reference rather than a copy; if the array was never set, this
     * returns null.
     */
    public String[] getKobold_id() {
        return Kobold_id;
    }
    public void setKobold_id(String[] kobold_id) {
        Kobold_id = kobold_id;
    }
    public String getSecure() {
        return secure;
    }
    public void setSecure(String secure) {
        this.secure = secure;
    }
    public POIType getPoiType() {
        return poiType;
    }
    public void setPoiType(POIType poiType) {
        this.poiType = poiType;
    }
}
