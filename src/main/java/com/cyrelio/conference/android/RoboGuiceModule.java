/*
 * Tells Guice to build injected EncryptedSharedPreferences, as used by Datastore, through
 * EncryptedPreferencesProvider.
 */
package com.cyrelio.conference.android;

import com.google.inject.AbstractModule;

public class RoboGuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(EncryptedSharedPreferences.class).toProvider(EncryptedPreferencesProvider.class);
    }
}
