/*
 * Handles a message whose "args" parameter is a JSON object, copying each top-level key and value
 * into the default SharedPreferences of the source's Context. Each value is stored according to
 * its JSON type, and all writes are committed with one asynchronous apply. Malformed JSON is
 * reported through zzu.zzo().zzw instead of being thrown.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.internal.zzu;
import com.google.android.gms.internal.ads.zzbjw;
import com.google.android.gms.internal.ads.zzcfo;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalStorageKvWriter implements zzbjw {
   @Override
   public final void zza(Object source, Map params) {
      zzcfo target = (zzcfo)source;
      String args = (String)params.get("args");

      try {
         JSONObject json = new JSONObject(args);
         Iterator<String> keys = json.keys();
         SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(target.getContext()).edit();

         while(keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            // Only the six types below are written; nested objects, arrays and JSON null match
            // none of them and are skipped without error.
            if(value instanceof Integer) {
               editor.putInt(key, ((Integer)value).intValue());
            } else if(value instanceof Long) {
               editor.putLong(key, ((Long)value).longValue());
            } else if(value instanceof Double) {
               // Doubles are narrowed to float because SharedPreferences has no double setter, so
               // a value such as 0.1 is stored as the nearest float and loses precision.
               editor.putFloat(key, (float)((Double)value).doubleValue());
            } else if(value instanceof Float) {
               editor.putFloat(key, ((Float)value).floatValue());
            } else if(value instanceof Boolean) {
               editor.putBoolean(key, ((Boolean)value).booleanValue());
            } else if(value instanceof String) {
               editor.putString(key, (String)value);
            }
         }

         // A parse failure jumps to the catch before this line, so malformed input writes nothing
         // at all rather than a partial set.
         editor.apply();
      } catch (JSONException e) {
         zzu.zzo().zzw(e, "GMSG write local storage KV pairs handler");
      }

   }
}
