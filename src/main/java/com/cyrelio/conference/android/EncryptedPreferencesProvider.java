package com.cyrelio.conference.android;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.google.inject.Inject;
import com.google.inject.Provider;

public class EncryptedPreferencesProvider implements Provider<EncryptedSharedPreferences> {

    private static final String PREFS_NAME = "EncryptedPreferences";

    @Inject
    private Application mApplication;

    @Override
    public EncryptedSharedPreferences get() {
        // The key is tied to the app and the device.
        String secret = mApplication.getPackageName() + Settings.Secure.getString(
                mApplication.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new EncryptedSharedPreferences(
                mApplication.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), secret);
    }
}
