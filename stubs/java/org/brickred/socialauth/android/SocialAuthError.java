/*
 * Stand-in for SocialAuth Android's SocialAuthError (the LinkedIn sign-in; not served).
 */
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {

    public SocialAuthError(String message, Exception cause) {
        super(message, cause);
    }
}
