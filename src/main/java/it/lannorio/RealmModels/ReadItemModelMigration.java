/*
 * Brings a ReadItem Realm file from any older schema version up to version 4 by editing the
 * ReadItemModel table step by step. Each block handles one version and then increments oldVersion,
 * so the blocks chain together. For example, a file at version 1 runs the steps for 1, 2 and 3 in
 * order.
 */
package it.lannorio.RealmModels;

import io.realm.DynamicRealm;

import it.lannorio.utils.MyLog;

import java.util.Date;

import io.realm.RealmSchema;
import io.realm.RealmMigration;

public class ReadItemModelMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        MyLog.d(ReadItemModelMigration.class.getSimpleName(),
                "Called for realm "+realm.toString()+" with versions " + oldVersion
                + " -> " + newVersion);
        RealmSchema schema = realm.getSchema();

        if (oldVersion == 0L) {
            schema.get("ReadItemModel")
                    .addField("murl", String.class);
            oldVersion++;
        }

        if (oldVersion == 1L) {
            schema.get("ReadItemModel")
                    .addField("lastClicked", Date.class);
            schema.get("ReadItemModel")
                    .addField("isStarred", Boolean.class);
            schema.get("ReadItemModel")
                    .addField("readLater", Boolean.class);
            oldVersion++;
        }

        // lastClicked was added in the previous step and is dropped here, so a file starting at
        // version 1 or earlier adds it and then removes it.
        if (oldVersion == 2L) {
            schema.get("ReadItemModel")
                    .removeField("lastClicked");
            schema.get("ReadItemModel")
                    .addField("lastStarred", Date.class);
            schema.get("ReadItemModel")
                    .addField("lastReadLater", Date.class);
            oldVersion++;
        }

        // No increment follows because this is the last step; renaming readLater matches the
        // model's isReadLater field.
        if (oldVersion == 3L) {
            schema.get("ReadItemModel")
                    .renameField("readLater", "isReadLater");
        }
    }
}
