/*
 * Stand-in for Firebase Remote Config (Firebase is not served). It holds the in-app defaults read
 * from the XML that setDefaultsAsync names; there is no config server, so fetchAndActivate always
 * completes unsuccessfully and the defaults stay in force.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Task.forResult(null);
    }

    /** Reads the entry/key/value pairs of a defaults XML resource. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        // Defaults are read on the calling thread, so the returned task is already complete,
        // unlike Firebase's background load.
        try (XmlResourceParser parser = application().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                    defaults.put(key, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
            return Task.forResult(null);
        } catch (IOException | org.xmlpull.v1.XmlPullParserException | ReflectiveOperationException e) {
            return Task.forException(e);
        }
    }

    public Task<Boolean> fetchAndActivate() {
        return Task.forException(new IOException("No remote config server in this build"));
    }

    public String getString(String key) {
        String value = defaults.get(key);
        return value != null ? value : "";
    }

    /**
     * Only "true", in any letter case, gives true here; Firebase also accepts values such as "1",
     * "yes" or "on".
     */
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static Context application() throws ReflectiveOperationException {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
