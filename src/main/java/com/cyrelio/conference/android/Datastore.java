/*
 * Keeps the app's persisted state in the injected EncryptedSharedPreferences: the tutorial flag,
 * the LinkedIn flag, a device version number, the user as Gson JSON, and the set of connected
 * profile IDs as a JSON array. Each setter writes one key and commits it before returning.
 * Connections are also cached in mConnections, which is loaded lazily from storage on first use
 * and then rewritten in full on every change. Because the class is a Guice singleton, every
 * injecting class shares that one cache.
 */
package com.cyrelio.conference.android;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.cyrelio.conference.android.model.User;

import java.util.TreeSet;

@Singleton
public class Datastore {

    private static final String HAS_FINISHED_TUTORIAL = "HasFinishedTutorial";

    private static final String CONNECTED_TO_LINKEDIN = "ConnectedToLinkedIn";

    private static final String USER_JSON = "UserJson";

    private static final String DEVICE_VERSION = "DeviceVersion";

    private static final String CONNECTIONS = "Connections";

    @Inject
    EncryptedSharedPreferences encryptedSharedPreferences;

    /**
     * Sorted, duplicate-free connection IDs; null until getConnections or setConnections fills it.
     */
    private TreeSet<String> mConnections;

    private SharedPreferences.Editor getEditor() { return encryptedSharedPreferences.edit(); }
    private Gson mGson;
    /**
     * Creates a single Gson on first use and reuses it for every later JSON call.
     */
    private Gson getGson() {
        if (mGson == null) {
            mGson = new Gson();
        }
        return mGson;
    }
    private SharedPreferences getPrefs() { return encryptedSharedPreferences; }

    // Data accessors

    public int getVersion() { return getPrefs().getInt(DEVICE_VERSION, 0); }
    public void persistVersion(int version) {
        getEditor().putInt(DEVICE_VERSION, version).commit();
    }

    /**
     * The user is stored as JSON under USER_JSON. MainActivity treats a null result as "no profile
     * yet".
     */
    public User getUser() {
        return getGson().fromJson(getPrefs().getString(USER_JSON, ""), User.class);
    }

    public void persistUser(User user) {
        getEditor().putString(USER_JSON, getGson().toJson(user)).commit();
    }

    public boolean getIsConnectedToLinkedIn() {
        return getPrefs().getBoolean(CONNECTED_TO_LINKEDIN, false);
    }

    public void setIsConnectedToLinkedIn(boolean isConnected) {
        getEditor().putBoolean(CONNECTED_TO_LINKEDIN, isConnected).commit();
    }

    public boolean hasConnection(String profileId) {
        return getConnections().contains(profileId);
    }


    /**
     * getConnections must run first so that mConnections is loaded before it is serialized. Adding
     * an ID that is already present leaves the count unchanged but still rewrites the stored set.
     */
    public void addConnection(String profileId) {
        getConnections().add(profileId);
        getEditor().putString(CONNECTIONS, getGson().toJson(mConnections)).commit();
    }

    public int getConnectionCount() {
        return getConnections().size();
    }

    /**
     * Stores the caller's set by reference, so later changes the caller makes to it also change
     * the cache until the next write.
     */
    public void setConnections(TreeSet<String> connections) {
        mConnections = connections;
        getEditor().putString(CONNECTIONS, getGson().toJson(mConnections)).commit();
    }

    private TreeSet<String> getConnections() {
        if (mConnections == null) {
            String json = getPrefs().getString(CONNECTIONS, null);
            // With nothing stored yet, the cache starts as an empty set, so a new install reports
            // a count of 0.
            if (json == null) {
                mConnections = new TreeSet<String>();
            } else {
                // The TypeToken keeps the generic type, so Gson rebuilds a TreeSet of Strings
                // rather than a plain list.
                mConnections = getGson().fromJson(json, new TypeToken<TreeSet<String>>(){}.getType());
            }
        }
        return mConnections;
    }

    public boolean getHasFinishedTutorial() {
        return getPrefs().getBoolean(HAS_FINISHED_TUTORIAL, false);
    }

    public void setHasFinishedTutorial(boolean finished) {
        getEditor().putBoolean(HAS_FINISHED_TUTORIAL, finished).commit();
    }

}
