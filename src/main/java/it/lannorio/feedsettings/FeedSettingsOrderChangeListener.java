package it.lannorio.feedsettings;

/**
 * Lets the owner react once a drag-and-drop reorder has finished.
 */
public interface FeedSettingsOrderChangeListener {
	/**
	 * This listener will be notified of the order changes.  Call "saveFeedsOrder()" to persist the current order or do any other action once a drop is completed.
	 */
	public abstract void onOrderChanged();
}
