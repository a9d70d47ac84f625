/*
 * Stand-in for Realm's io.realm.RealmObjectSchema (see Realm.java): keeps a class's field names
 * and types as a migration adds, removes and renames them. The in-process store has no file
 * whose layout would change.
 */
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmObjectSchema {

    private final Map<String, Class<?>> fields = new LinkedHashMap<>();

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        fields.put(fieldName, fieldType);
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        fields.remove(fieldName);
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        // A missing name passes silently here; Realm throws.
        if (fields.containsKey(currentFieldName)) {
            fields.put(newFieldName, fields.remove(currentFieldName));
        }
        return this;
    }
}
