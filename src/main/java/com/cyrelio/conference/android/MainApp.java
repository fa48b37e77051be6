package com.cyrelio.conference.android;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;

public class MainApp extends Application {

    public static final String TAG = "inc500";

    @Override
    public void onCreate() {
        super.onCreate();
        // The backend's address and keys are settings (res/values/settings.xml).
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
