/*
 * Serializable holder for app configuration: a Modules object, a Webviews object and a
 * challenge_active flag, each read and written through plain getters and setters with no checks.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import java.io.Serializable;

public class AppConfig implements Serializable {
	private static final long serialVersionUID = -5770069833611086927L;
	private Modules modules;
    private Webviews webviews;
    /**
     * Defaults to false until setChallenge_active is called, and is read back through
     * isChallengeActive.
     */
    private boolean challenge_active;

    public Modules getModules() {
		return modules;
	}
	public void setModules(Modules modules) {
		this.modules = modules;
	}
    public boolean isChallengeActive() {
        return challenge_active;
    }
    public void setChallenge_active(boolean challenge_active) {
        this.challenge_active = challenge_active;
    }
    public Webviews getWebviews() {
        return webviews;
    }
    public void setWebviews(Webviews webviews) {
        this.webviews = webviews;
    }
	
	
	
}
