/*
 * A Realm row keyed by url that holds two dates, PubDate and ts. The accessor methods read and
 * write those public fields directly, and nothing here sets either date.
 */
package it.lannorio.RealmModels;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.it_lannorio_RealmModels_NotifiedItemModelRealmProxyInterface;

public class NotifiedItemModel extends RealmObject implements it_lannorio_RealmModels_NotifiedItemModelRealmProxyInterface {

    @PrimaryKey
    public String url;
    public Date PubDate;
    public Date ts;

    /**
     * When the instance is a Realm proxy, this binds it to its Realm context; a plain instance
     * skips the step.
     */
    public NotifiedItemModel() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public Date realmGet$PubDate() {
        return PubDate;
    }

    @Override
    public Date realmGet$ts() {
        return ts;
    }

    @Override
    public String realmGet$url() {
        return url;
    }

    public void realmSet$PubDate(Date value) {
        PubDate = value;
    }

    public void realmSet$ts(Date value) {
        ts = value;
    }

    public void realmSet$url(String value) {
        url = value;
    }
}
