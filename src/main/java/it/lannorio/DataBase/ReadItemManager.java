package it.lannorio.DataBase;

import io.realm.Realm;

import it.lannorio.MobileServices;
import it.lannorio.RealmModels.ReadItemModel;
import it.lannorio.models.NewsItem;
import it.lannorio.utils.MyLog;

import java.util.ArrayList;
import java.util.Date;

/**
 * Singleton holding read, starred and read-later URLs in memory for items published on or after
 * oldestItem, kept in step with the Realm store and announced to listeners.
 */
public class ReadItemManager {

    private static ReadItemManager mReadItemManager;

    private ArrayList<String> readItems;
    private ArrayList<String> starredItems;
    private ArrayList<String> readLaterItems;
    private Date oldestItem;


    private ArrayList<ReadItemListener> readItemListeners = new ArrayList<>();

    public interface ReadItemListener {
        public void newItemRead(String url);
    }


    //---------------------------------------------------------------------
    // Singleton provider
    //---------------------------------------------------------------------


    public static ReadItemManager getInstance(){
        if(mReadItemManager==null){
            mReadItemManager =new ReadItemManager();
        }
        return mReadItemManager;
    }

    //---------------------------------------------------------------------

    private void notifyReadItemChanged(String itemLink){
        // The listener list is created with the field and never set to null, so this check always
        // passes.
        if(readItemListeners !=null) {
            for (ReadItemListener mListener : readItemListeners) {
                mListener.newItemRead(itemLink);
            }
        }
    }

    public void addReadItemListeners(ReadItemListener mListener){
        readItemListeners.add(mListener);
    }

    /**
     * Failed writes are logged and reported but not rethrown; the Realm is then left open with its
     * transaction still begun.
     */
    public void copyToRealmOrUpdate(ReadItemModel readItemModel){
        Realm realm = ReadItemModel.getReadItemRealm();
        if (realm != null) {
            try{
                realm.beginTransaction();
                realm.copyToRealmOrUpdate(readItemModel);
                realm.commitTransaction();
                realm.close();
            } catch (IllegalAccessError iae) {
                MyLog.d(" DB ERROR", "error writing to db", iae);
                MobileServices.crashLog("Realm error catched");
                MobileServices.crashExc(iae);
            } catch (IllegalStateException ex) {
                MyLog.d(" DB ERROR", "exception writing to db", ex);
                MobileServices.crashLog("Realm error catched");
                MobileServices.crashExc(ex);
            }
        }
    }

    public void delReadItemListeners(ReadItemListener mListener){
        readItemListeners.remove(mListener);
    }

    public void deleteReadItem(ReadItemModel readItem) {
        if(readItem!=null){
            // The URL is read before deleteFromRealm, because the managed object can no longer be
            // read afterwards.
            if(readItems!=null) { readItems.remove(readItem.realmGet$url());}
            if(starredItems!=null) { starredItems.remove(readItem.realmGet$url());}
            if(readLaterItems!=null) { readLaterItems.remove(readItem.realmGet$url());}
            readItem.deleteFromRealm();
        }
    }

    /** A clear that keeps a row for its other mark takes the URL off the cleared list only. */
    public void unmarkCleared(String url, boolean starred) {
        ArrayList<String> list = starred ? starredItems : readLaterItems;
        if(list!=null) { list.remove(url);}
    }

    /**
     * Builds an unmanaged copy that a transaction must save; the read-later, starred and timestamp
     * fields are left for the caller to set.
     */
    public ReadItemModel fromNewsItem(NewsItem mItem){
        ReadItemModel ri = new ReadItemModel();

        ri.realmSet$Title((mItem.title!=null) ? mItem.title.toString() : null);
        ri.realmSet$PubDate((mItem.date != null) ? mItem.date : new Date());
        ri.realmSet$Img(mItem.img);
        ri.realmSet$Feed(mItem.newsfeed);
        ri.realmSet$url(mItem.link);
        ri.realmSet$murl(mItem.mlink);//mobile news page url
        return ri;
    }


    public ArrayList<String> getReadItems() {
        return readItems;
    }


    public boolean isRead(NewsItem mItem){
        return isRead(mItem.link);
    }

    public boolean isRead(String url){
        // A null list, meaning updateOldestTime has not run yet, reports every item as unread
        // without checking the store.
        return (readItems != null && readItems.contains(url));
    }


    public boolean isReadLater(String url, Date itemCreationDate){

        // If the item is in the in-memory list, it is marked as 'read later'
        // and we are done here :)
        if(readLaterItems != null && readLaterItems.contains(url)){
            return true;
        }

        // If this item is newer than our oldest one stored in the temporary memory,
        // there is no need to look for it in the DB
        if(oldestItem==null || itemCreationDate==null || oldestItem.compareTo(itemCreationDate) < 0){
            return false;
        }

        Realm realm = ReadItemModel.getReadItemRealm();

        if(realm != null){
            ReadItemModel readItem = realm.where(ReadItemModel.class).equalTo("url",url).findFirst();
            // The flag is read before the Realm is closed: a closed Realm's objects can't be read.
            Boolean isReadLater = (readItem != null) ? readItem.realmGet$isReadLater() : null;
            realm.close();

            // Check in the DB if we already marked the item
            if(isReadLater != null){
                return isReadLater;
            }
        }

        return false;
    }

    public boolean isStarred(String url, Date itemCreationDate){

        // If the item is in the in-memory list, it is starred
        // and we are done here :)
        if(starredItems != null && starredItems.contains(url)){
            return true;
        }

        // If this item is newer than our oldest one stored in the temporary memory,
        // there is no need to look for it in the DB
        if(oldestItem==null || itemCreationDate==null || oldestItem.compareTo(itemCreationDate) < 0){
            return false;
        }


        Realm realm = ReadItemModel.getReadItemRealm();

        if(realm != null){
            ReadItemModel readItem = realm.where(ReadItemModel.class).equalTo("url",url).findFirst();
            Boolean isStarred = (readItem != null) ? readItem.realmGet$isStarred() : null;
            realm.close();

            // Check in the DB if we already starred this item
            if(isStarred != null){
                return isStarred;
            }
        }

        return false;
    }


    /**
     * Returns true when the write failed and false otherwise; on failure the in-memory list and
     * listeners are left unchanged.
     */
    public boolean readLater(NewsItem mItem, Boolean status){

        Realm realm = ReadItemModel.getReadItemRealm();

        if(realm != null){
            ReadItemModel readItem = realm.where(ReadItemModel.class).equalTo("url",mItem.link).findFirst();
            try{
                realm.beginTransaction();
                // An existing record is updated in place, and a new one is built from the item so
                // the flag can be set even on an item never opened.
                if(readItem!=null){
                    readItem.realmSet$isReadLater(status);
                    Date currentDate = new Date();
                    readItem.realmSet$ts(currentDate);
                    readItem.realmSet$lastReadLater(currentDate);
                }
                else{
                    readItem = fromNewsItem(mItem);
                    readItem.realmSet$isReadLater(status);
                    Date currentDate = new Date();
                    readItem.realmSet$ts(currentDate);
                    readItem.realmSet$lastReadLater(currentDate);
                    realm.copyToRealmOrUpdate(readItem);
                }
                realm.commitTransaction();
                realm.close();
            } catch (IllegalAccessError iae) {
                MyLog.d(" DB ERROR", "error writing to db", iae);
                MobileServices.crashLog("Realm error catched");
                MobileServices.crashExc(iae);
                return true;
            } catch (IllegalStateException ex) {
                MyLog.d(" DB ERROR", "exception writing to db", ex);
                MobileServices.crashLog("Realm error catched");
                MobileServices.crashExc(ex);
                return true;
            }
        }

        // We also store this in the temporary memory for effeciency in the next reads
        if(readLaterItems != null) {
            if (Boolean.TRUE == status) {
                readLaterItems.add(mItem.link);
            } else {
                readLaterItems.remove(mItem.link);
            }
        }

        notifyReadItemChanged(mItem.link);
        return false;
    }


    public void saveReadItem(NewsItem mItem) {
        Realm realm = ReadItemModel.getReadItemRealm();

        if(realm != null){
            // The lookup runs before beginTransaction, so the managed object it returns is then
            // changed inside the transaction.
            ReadItemModel readItem = realm.where(ReadItemModel.class).equalTo("url",mItem.link).findFirst();
            try{
                realm.beginTransaction();
                if(readItem!=null){
                    readItem.realmSet$ts(new Date());
                }
                else{
                    readItem = fromNewsItem(mItem);
                    readItem.realmSet$ts(new Date());
                    realm.copyToRealmOrUpdate(readItem);
                }
                realm.commitTransaction();
                realm.close();
            } catch (IllegalAccessError iae) {
                MyLog.d(" DB ERROR", "error writing to db", iae);
                MobileServices.crashLog("Realm error catched");
                MobileServices.crashExc(iae);
                return;
            } catch (IllegalStateException ex) {
                MyLog.d(" DB ERROR", "exception writing to db", ex);
                MobileServices.crashLog("Realm error catched");
                MobileServices.crashExc(ex);
                return;
            }
        }

        // We also store this as read in the temporary memory for effeciency in the next reads
        // (but only if the in-memory list has already been loaded)
        if(readItems != null && !readItems.contains(mItem.link)) readItems.add(mItem.link);

        notifyReadItemChanged(mItem.link);
    }

    /**
     * Same contract as readLater(NewsItem, Boolean): returns true only when the database write
     * failed.
     */
    public boolean star(NewsItem mItem, Boolean status){
        Realm realm = ReadItemModel.getReadItemRealm();

        if(realm != null){
            ReadItemModel readItem = realm.where(ReadItemModel.class).equalTo("url",mItem.link).findFirst();
            try{
                realm.beginTransaction();
                if(readItem!=null){
                    readItem.realmSet$isStarred(status);
                    Date currentDate = new Date();
                    readItem.realmSet$ts(currentDate);
                    readItem.realmSet$lastStarred(currentDate);
                }
                else{
                    readItem = fromNewsItem(mItem);
                    readItem.realmSet$isStarred(status);
                    Date currentDate = new Date();
                    readItem.realmSet$ts(currentDate);
                    readItem.realmSet$lastStarred(currentDate);
                    realm.copyToRealmOrUpdate(readItem);
                }
                realm.commitTransaction();
                realm.close();
            } catch (IllegalAccessError iae) {
                MyLog.d(" DB ERROR", "error writing to db", iae);
                MobileServices.crashLog("Realm error catched");
                MobileServices.crashExc(iae);
                return true;
            } catch (IllegalStateException ex) {
                MyLog.d(" DB ERROR", "exception writing to db", ex);
                MobileServices.crashLog("Realm error catched");
                MobileServices.crashExc(ex);
                return true;
            }
        }

        // We also store this in the temporary memory for effeciency in the next reads
        if(starredItems != null) {
            if (Boolean.TRUE == status) {
                starredItems.add(mItem.link);
            } else {
                starredItems.remove(mItem.link);
            }
        }

        notifyReadItemChanged(mItem.link);
        return false;
    }

    /**
     * Only existing records are changed; an unknown URL cancels the transaction, yet the in-memory
     * list and listeners are still updated.
     */
    public void star(String url, Boolean status){
        Realm realm = ReadItemModel.getReadItemRealm();

        if(realm != null){
            ReadItemModel readItem = realm.where(ReadItemModel.class).equalTo("url",url).findFirst();
            try{
                realm.beginTransaction();
                if(readItem!=null){
                    readItem.realmSet$isStarred(status);
                    Date currentDate = new Date();
                    readItem.realmSet$ts(currentDate);
                    readItem.realmSet$lastStarred(currentDate);
                    realm.commitTransaction();
                }
                else{
                    realm.cancelTransaction();
                }
                realm.close();
            } catch (IllegalAccessError iae) {
                MyLog.d(" DB ERROR", "error writing to db", iae);
                MobileServices.crashLog("Realm error catched");
                MobileServices.crashExc(iae);
                return;
            } catch (IllegalStateException ex) {
                MyLog.d(" DB ERROR", "exception writing to db", ex);
                MobileServices.crashLog("Realm error catched");
                MobileServices.crashExc(ex);
                return;
            }
        }

        // We also store this in the temporary memory for effeciency in the next reads
        if(starredItems != null) {
            if (Boolean.TRUE == status) {
                starredItems.add(url);
            } else {
                starredItems.remove(url);
            }
        }

        notifyReadItemChanged(url);
    }

    /**
     * Like star(String, Boolean): with no stored record the transaction is cancelled, but memory
     * and listeners still change.
     */
    public void readLater(String url, Boolean status){
        Realm realm = ReadItemModel.getReadItemRealm();

        if(realm != null){
            ReadItemModel readItem = realm.where(ReadItemModel.class).equalTo("url",url).findFirst();
            try{
                realm.beginTransaction();
                if(readItem!=null){
                    readItem.realmSet$isReadLater(status);
                    Date currentDate = new Date();
                    readItem.realmSet$ts(currentDate);
                    readItem.realmSet$lastReadLater(currentDate);
                    realm.commitTransaction();
                }
                else{
                    realm.cancelTransaction();
                }
                realm.close();
            } catch (IllegalAccessError iae) {
                MyLog.d(" DB ERROR", "error writing to db", iae);
                MobileServices.crashLog("Realm error catched");
                MobileServices.crashExc(iae);
                return;
            } catch (IllegalStateException ex) {
                MyLog.d(" DB ERROR", "exception writing to db", ex);
                MobileServices.crashLog("Realm error catched");
                MobileServices.crashExc(ex);
                return;
            }
        }

        // We also store this in the temporary memory for effeciency in the next reads
        if(readLaterItems != null) {
            if (Boolean.TRUE == status) {
                readLaterItems.add(url);
            } else {
                readLaterItems.remove(url);
            }
        }

        notifyReadItemChanged(url);
    }

    /**
     * Rebuilds all three lists from records with PubDate on or after the new oldest time, then
     * fires a single null notification so listeners refresh everything.
     */
    public void updateOldestTime(Date time){
        // Check if this is the first date stored or an older one
        if(oldestItem == null || oldestItem.after(time)) {
            // Keep in memory the oldest date
            oldestItem = time;

            // Now collect all the read items equal or newer to the date
            readItems = new ArrayList<>();
            starredItems = new ArrayList<>();
            readLaterItems = new ArrayList<>();
            Realm realm = ReadItemModel.getReadItemRealm();
            if (realm != null) {
                // Every stored record counts as read, since starring or read-later creates a
                // record even for an item never opened.
                for (ReadItemModel readItemModel : realm.where(ReadItemModel.class).greaterThanOrEqualTo("PubDate", oldestItem).findAll()) {
                    // We add it read no matter if it was starred or read later
                    readItems.add(readItemModel.realmGet$url());

                    // if it was also starred, we add it to that precise array list as well
                    if (readItemModel.realmGet$isStarred() != null && readItemModel.realmGet$isStarred()) {
                        starredItems.add(readItemModel.realmGet$url());
                    }

                    // if it was also Read Later, we add it to that precise array list as well
                    if (readItemModel.realmGet$isReadLater() != null && readItemModel.realmGet$isReadLater()) {
                        readLaterItems.add(readItemModel.realmGet$url());
                    }
                }
                realm.close();
            }

            notifyReadItemChanged(null);
        }
    }



}
