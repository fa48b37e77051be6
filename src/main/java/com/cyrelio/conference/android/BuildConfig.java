package com.cyrelio.conference.android;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
