package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

/**
 * A trophy of the catalogue; the ids in trophies refer to id.
 */
public class TrophyData implements Serializable {

    private static final long serialVersionUID = 6335747390300341358L;

    private String id;
    private String icon;

    public String getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }
}
