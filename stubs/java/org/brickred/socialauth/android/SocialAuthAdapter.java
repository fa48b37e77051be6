/*
 * Stand-in for SocialAuth Android's SocialAuthAdapter (the LinkedIn sign-in service is not rebuilt).
 * No account is signed in, so authorize reports an error, unless a test's own call to
 * setSignedInAccount has given the account that it then hands out.
 */
package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;

import org.brickred.socialauth.Career;
import org.brickred.socialauth.Profile;

public class SocialAuthAdapter {

    public enum Provider {
        LINKEDIN
    }

    private static Profile sProfile;
    private static Career sCareer;

    private final DialogListener mListener;
    private Provider mProvider;

    public SocialAuthAdapter(DialogListener listener) {
        mListener = listener;
    }

    /** For tests only: the account that sign-in hands out, or null for none. */
    public static void setSignedInAccount(Profile profile, Career career) {
        sProfile = profile;
        sCareer = career;
    }

    public void authorize(Context context, Provider provider) {
        if (sProfile == null) {
            mListener.onError(new SocialAuthError("No account is signed in", null));
        } else {
            mProvider = provider;
            mListener.onComplete(new Bundle());
        }
    }

    public void getUserProfileAsync(SocialAuthListener<Profile> listener) {
        listener.onExecute(mProvider.name(), sProfile);
    }

    public void getCareerAsync(SocialAuthListener<Career> listener) {
        listener.onExecute(mProvider.name(), sCareer);
    }
}
