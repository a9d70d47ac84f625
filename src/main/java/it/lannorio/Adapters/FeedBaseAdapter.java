/*
 * Abstract base for news-item list adapters: each holds the hosting activity and its click
 * listener, rebuilds its rows through loadItems, and receives read-item notices.
 */
package it.lannorio.Adapters;

import androidx.recyclerview.widget.RecyclerView;

import it.lannorio.DataBase.ReadItemManager;
import it.lannorio.interfaces.OnItemClickListener;
import it.lannorio.interfaces.SettableOnItemClickListener;
import it.lannorio.newsengine.LannorioRssReaderActivity;

/**
 * Base class for all adapters with items.
 */
public abstract class FeedBaseAdapter extends RecyclerView.Adapter implements SettableOnItemClickListener, ReadItemManager.ReadItemListener {
    public LannorioRssReaderActivity activity;
    public OnItemClickListener onItemClickListener;
    public abstract void loadItems();

}
