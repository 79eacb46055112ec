/*
 * Menu name plus web view address, read-only and Serializable with a fixed version id so stored
 * copies stay readable.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

/**
 * A webview link with its menu name.
 */
public class NameAndUrl implements Serializable {

    private static final long serialVersionUID = 2804108200333873618L;

    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
