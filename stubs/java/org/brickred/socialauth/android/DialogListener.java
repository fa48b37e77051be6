/*
 * Stand-in for SocialAuth Android's DialogListener (the LinkedIn sign-in; not served).
 */
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {
    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}
