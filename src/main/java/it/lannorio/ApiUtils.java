package it.lannorio;

import android.content.Context;

import unnamed.n11;
import unnamed.ym1;

public class ApiUtils {
    /**
     * Intentionally does nothing.
     */
    public static void multiDexInstall(Context context) {

    }

    public static ym1 RequestBodyCreate(String jsonString, n11 json) {
        // Builds the request body from the JSON string and the given n11 by calling ym1.d.
        return ym1.d(jsonString, json);
    }
}
