/*
 * Serializable bike record with a name, an int S_Rad and a submission_type string, each set and
 * read without validation.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

public class Bike implements Serializable {
	/**
	 * Changing this value makes Bike objects serialized with the old value fail to deserialize
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = 8033912879453860335L;

	private String name;
	private int S_Rad;
	private String submission_type;

    public String getSubmission_type() {
        return submission_type;
    }

    public void setSubmission_type(String submission_type) {
        this.submission_type = submission_type;
    }

    public int getS_Rad() {
		return S_Rad;
	}

	public void setS_Rad(int s_Rad) {
		S_Rad = s_Rad;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	

}
