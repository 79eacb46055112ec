package com.welsalia.fahrradwettbewerb.library.backend;

/**
 * A value with its display label. value reads 0 when missing.
 */
public class LabelAndValue {

    private String label;
    private float value;

    public String getLabel() {
        return label;
    }

    public float getValue() {
        return value;
    }
}
