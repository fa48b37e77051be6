/*
 * Stand-in for SocialAuth Android's SocialAuthListener (the LinkedIn sign-in; not served).
 */
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {
    void onExecute(String provider, T result);

    void onError(SocialAuthError error);
}
