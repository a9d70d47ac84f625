package it.lannorio.DataBase;

import io.realm.Realm;

import it.lannorio.RealmModels.NotifiedItemModel;
import it.lannorio.RealmModels.ReadItemModel;
import it.lannorio.models.NewsItem;

import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps the set of URLs already shown in a notification, both in the Realm store and, once loaded
 * by updateOldestTime, in an in-memory list used when the store cannot be opened.
 */
public class NotifiedItemManager {


    static NotifiedItemManager notifiedItemManager;
    private ArrayList<String> notifiedItems;
    private Date oldestItem;

    //---------------------------------------------------------------------
    // Singleton provider
    //---------------------------------------------------------------------

    public static NotifiedItemManager getInstance(){
        // Lazy creation with no locking, so two threads calling this at once can each build their
        // own instance.
        if(notifiedItemManager==null){
            notifiedItemManager=new NotifiedItemManager();
        }
        return notifiedItemManager;
    }


    //---------------------------------------------------------------------
    // Public method
    //---------------------------------------------------------------------

    public boolean isNotified(NewsItem mItem){
        return isNotified(mItem.link);
    }


    /**
     * The record is keyed by URL through copyToRealmOrUpdate, so saving the same item twice
     * updates one record instead of adding a duplicate.
     */
    public void saveNotifiedItem(NewsItem mItem) {
        Realm realm = ReadItemModel.getReadItemRealm();
        if (realm != null) {
            NotifiedItemModel ri = new NotifiedItemModel();
            // An item with no date is stamped with the current time, which places it inside any
            // later window built by updateOldestTime.
            ri.realmSet$PubDate((mItem.date != null) ? mItem.date : new Date());
            ri.realmSet$url(mItem.link);
            ri.realmSet$ts(new Date());

            realm.beginTransaction();
            realm.copyToRealmOrUpdate(ri);
            realm.commitTransaction();
            realm.close();
        }

        // We also store this as notified in the temporary memory
        // (but only if the in-memory list has already been loaded)
        if(notifiedItems != null) notifiedItems.add(mItem.link);
    }


    /**
     * The window only ever widens: a time newer than the stored one leaves the list untouched, and
     * an older one rebuilds it from scratch.
     */
    public void updateOldestTime(Date time){
        // Check if this is the first date stored or an older one
        if(oldestItem == null || oldestItem.after(time)) {
            // Keep in memory the oldest date
            oldestItem = time;

            // Now collect all the notified items equal or newer to the date
            notifiedItems = new ArrayList<>();
            Realm realm = ReadItemModel.getReadItemRealm();
            if (realm != null) {
                for (NotifiedItemModel notifiedItemModel : realm.where(NotifiedItemModel.class).greaterThanOrEqualTo("PubDate", oldestItem).findAll()) {
                    notifiedItems.add(notifiedItemModel.realmGet$url());
                }
                realm.close();
            }
        }
    }


    /**
     * The in-memory list is used only when no Realm can be obtained, and it is null until
     * updateOldestTime has run, so calling this first with no Realm reports not notified.
     */
    public boolean isNotified(String url){

        Realm realm = ReadItemModel.getReadItemRealm();

        // The Realm DB is available, let's use it
        if(realm != null){
            NotifiedItemModel notifiedItem = realm.where(NotifiedItemModel.class).equalTo("url",url).findFirst();
            realm.close();
            return (notifiedItem != null);
        }
        // The Realm is not available, let's use our in-memory version
        else {
            return (notifiedItems != null && notifiedItems.contains(url));
        }
    }


    public ArrayList<String> getNotifiedItems(){
        return notifiedItems;
    }
}
