/*
 * Stand-in for SocialAuth's Career (the LinkedIn sign-in library; not served with these members).
 */
package org.brickred.socialauth;

public class Career {

    private String headline;

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }
}
