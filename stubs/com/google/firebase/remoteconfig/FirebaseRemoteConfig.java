// Stand-in for Firebase Remote Config: no value is fetched and none has a default set, so every key answers "".
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return FirebaseRemoteConfig.INSTANCE;
    }

    public String getString(String key) {
        return "";
    }
}
