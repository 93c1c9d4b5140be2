// Stand-in for AppBrain, an ad service with remote settings that no registry here serves. With no
// server, the remote settings hold nothing unless a caller puts one there.
package com.appbrain;

import android.content.Context;

import java.util.HashMap;

public class AppBrain {

    private static final RemoteSettings settings = new RemoteSettings();

    /**
     * Both init methods do nothing here, where AppBrain's own start its SDK.
     */
    public static void initApp(Context context) {
    }

    public static void init(Context context) {
    }

    public static RemoteSettings getSettings() {
        return settings;
    }

    public static class RemoteSettings {
        private final HashMap<String, String> values = new HashMap<String, String>();

        public String get(String name) {
            return values.get(name);
        }

        public void put(String name, String value) {
            values.put(name, value);
        }
    }
}
