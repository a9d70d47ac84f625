package it.lannorio.RealmModels;

import io.realm.DynamicRealm;

import it.lannorio.utils.MyLog;

import java.util.Date;

import unnamed.ModelSchema;
import unnamed.SchemaMigration;

/**
 * Upgrades ReadItemModel step by step; each block bumps oldVersion so an old file runs every later
 * step in order.
 */
public class ReadItemModelMigration implements SchemaMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        MyLog.d(ReadItemModelMigration.class.getSimpleName(),
                "Called for realm "+realm.toString()+" with versions " + oldVersion
                + " -> " + newVersion);
        ModelSchema schema = realm.b0();

        // Steps must stay in ascending order: later steps rely on fields added earlier, e.g. step
        // 2 removes lastClicked added in step 1.
        if (oldVersion == 0L) {
            schema.forClass("ReadItemModel")
                    .addField("murl", String.class);
            oldVersion++;
        }

        if (oldVersion == 1L) {
            schema.forClass("ReadItemModel")
                    .addField("lastClicked", Date.class);
            schema.forClass("ReadItemModel")
                    .addField("isStarred", Boolean.class);
            schema.forClass("ReadItemModel")
                    .addField("readLater", Boolean.class);
            oldVersion++;
        }

        if (oldVersion == 2L) {
            schema.forClass("ReadItemModel")
                    .removeField("lastClicked");
            schema.forClass("ReadItemModel")
                    .addField("lastStarred", Date.class);
            schema.forClass("ReadItemModel")
                    .addField("lastReadLater", Date.class);
            oldVersion++;
        }

        // Last step has no increment because nothing follows it.
        if (oldVersion == 3L) {
            schema.forClass("ReadItemModel")
                    .renameField("readLater", "isReadLater");
        }
    }
}
