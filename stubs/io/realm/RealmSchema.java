/*
 * Stand-in for Realm's io.realm.RealmSchema (see Realm.java): the classes of a migration's schema,
 * by name.
 */
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema {

    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    public RealmObjectSchema get(String className) {
        RealmObjectSchema objectSchema = classes.get(className);
        // Realm returns null for an unknown class; this stub creates it.
        if (objectSchema == null) {
            objectSchema = new RealmObjectSchema();
            classes.put(className, objectSchema);
        }
        return objectSchema;
    }
}
