/*
 * Stand-in for SocialAuth's Profile (the LinkedIn sign-in library; its Android part is not served):
 * the members the app reads, and setters for a test that signs an account in.
 */
package org.brickred.socialauth;

public class Profile {

    private String firstName;
    private String lastName;
    private String email;
    private String profileImageURL;
    private String profileURL;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getProfileImageURL() {
        return profileImageURL;
    }

    public void setProfileImageURL(String profileImageURL) {
        this.profileImageURL = profileImageURL;
    }

    public String getProfileURL() {
        return profileURL;
    }

    public void setProfileURL(String profileURL) {
        this.profileURL = profileURL;
    }
}
