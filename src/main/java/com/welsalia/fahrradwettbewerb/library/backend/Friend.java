package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

/**
 * A friend of the user (status 1). Held in State, so it stays Serializable.
 */
public class Friend implements Serializable {

    private static final long serialVersionUID = -3575431404402836589L;

    private int id;
    private String name;
    private String ort;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOrt() {
        return ort;
    }
}
