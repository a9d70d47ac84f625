// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigValue (Firebase Remote Config,
// not served here): one value and where it came from.
package com.google.firebase.remoteconfig;

/**
 * A Remote Config value: activated remote value, in-app default, or the static empty value.
 */
public interface FirebaseRemoteConfigValue {
    /**
     * @throws IllegalArgumentException when the value is not a whole number
     */
    long asLong();

    /** The value as text; "" for a static value. */
    String asString();

    /**
     * One of FirebaseRemoteConfig.VALUE_SOURCE_STATIC, VALUE_SOURCE_DEFAULT, VALUE_SOURCE_REMOTE.
     */
    int getSource();
}
