/*
 * A Realm row describing a feed item, keyed by url. It holds text fields, a publication date, a
 * timestamp, and two nullable Boolean flags, isStarred and isReadLater, each paired with a date.
 * It also provides getReadItemRealm, which opens its own Realm file at schema version 4 and uses
 * ReadItemModelMigration to bring older files forward. That method waits for global Realm
 * initialization and builds its configuration once. On failure it logs the message and returns
 * null, so callers must check for null and close any Realm they receive.
 */
package it.lannorio.RealmModels;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmError;

import it.lannorio.globals.Globals;
import it.lannorio.utils.MyLog;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.it_lannorio_RealmModels_ReadItemModelRealmProxyInterface;

public class ReadItemModel extends RealmObject implements it_lannorio_RealmModels_ReadItemModelRealmProxyInterface {

    @PrimaryKey
    public String url;
    public String Category;
    public String Feed;
    public String Img;
    public Date PubDate;
    public String Title;
    public Date ts;

    /**
     * Boxed Boolean, so a row may hold null as well as true or false.
     */
    public Boolean isStarred;
    public Date lastStarred;
    public Boolean isReadLater;
    public Date lastReadLater;
    public String murl;

    /**
     * Shared by every caller after the first; schema version 4 must match the last step handled in
     * ReadItemModelMigration.
     */
    private static RealmConfiguration readItemRealmConfig = null;

    /**
     * When the instance is a Realm proxy, this binds it to its Realm context; a plain instance
     * skips the step.
     */
    public ReadItemModel() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public static Realm getReadItemRealm() {
        Realm realm = null;
        try {
            Globals g = Globals.getInstance();
            g.waitRealmInitDone();
            if (readItemRealmConfig == null)
                readItemRealmConfig = new RealmConfiguration.Builder()
                        .schemaVersion(4L)
                        .migration(new ReadItemModelMigration())
                        .name("ReadItem.realm")
                        .build();
            // Opening a file written at an older schema version runs the migration before the
            // instance is returned.
            realm = Realm.getInstance(readItemRealmConfig);
        } catch (Exception | RealmError e) {
            MyLog.d("ReadItemModel", e.getMessage());
        }
        return realm;
    }

    @Override
    public String realmGet$Category() {
        return Category;
    }

    @Override
    public String realmGet$Feed() {
        return Feed;
    }

    @Override
    public String realmGet$Img() {
        return Img;
    }

    @Override
    public Date realmGet$PubDate() {
        return PubDate;
    }

    @Override
    public String realmGet$Title() {
        return Title;
    }

    @Override
    public Boolean realmGet$isReadLater() {
        return isReadLater;
    }

    @Override
    public Boolean realmGet$isStarred() {
        return isStarred;
    }

    @Override
    public Date realmGet$lastReadLater() {
        return lastReadLater;
    }

    @Override
    public Date realmGet$lastStarred() {
        return lastStarred;
    }

    @Override
    public String realmGet$murl() {
        return murl;
    }

    @Override
    public Date realmGet$ts() {
        return ts;
    }

    @Override
    public String realmGet$url() {
        return url;
    }

    public void realmSet$Category(String value) {
        Category = value;
    }

    public void realmSet$Feed(String value) {
        Feed = value;
    }

    public void realmSet$Img(String value) {
        Img = value;
    }

    public void realmSet$PubDate(Date value) {
        PubDate = value;
    }

    public void realmSet$Title(String value) {
        Title = value;
    }

    public void realmSet$isReadLater(Boolean value) {
        isReadLater = value;
    }

    public void realmSet$isStarred(Boolean value) {
        isStarred = value;
    }

    public void realmSet$lastReadLater(Date value) {
        lastReadLater = value;
    }

    public void realmSet$lastStarred(Date value) {
        lastStarred = value;
    }

    public void realmSet$murl(String value) {
        murl = value;
    }

    public void realmSet$ts(Date value) {
        ts = value;
    }

    public void realmSet$url(String value) {
        url = value;
    }
}
