/*
 * Callback that receives a preference to remove.
 */
package it.lannorio.customprefs;

import androidx.preference.Preference;

public interface PreferenceDelete {
	public void removePreference(Preference pref);
}
