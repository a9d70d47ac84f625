package it.lannorio;

import android.content.Context;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ApiUtils {
    /**
     * Intentionally does nothing.
     */
    public static void multiDexInstall(Context context) {

    }

    public static RequestBody RequestBodyCreate(String jsonString, MediaType json) {
        // Builds the request body from the JSON string and the given media type.
        return RequestBody.create(jsonString, json);
    }
}
