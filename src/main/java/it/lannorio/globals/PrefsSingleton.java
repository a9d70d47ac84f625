package it.lannorio.globals;

import java.util.HashMap;

/**
 * Process-wide holder for one preferences map; the map stays null until setPrefEntryMap is called.
 */
public class PrefsSingleton {

    // Static instantiation of the class
    private static final PrefsSingleton mPrefsSingleton = new PrefsSingleton();

    private HashMap<String, ?> prefEntryMap;

    //Call this method to get the Preferences singleton
    public static PrefsSingleton getInstance() {
        return mPrefsSingleton;
    }

    /**
     * Returns the stored map itself, so callers share it with every other reader.
     */
    public HashMap<String, ?> getPrefEntryMap() {
        return prefEntryMap;
    }

    public void setPrefEntryMap(HashMap<String, ?> prefentrymap) {
        prefEntryMap = prefentrymap;
    }

}
