/*
 * A list preference that can carry a delete button, a plus flag, a language string and a
 * PreferenceDelete callback. The last three are set by the four-argument constructor.
 */
package it.lannorio.customprefs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import androidx.preference.ListPreference;

public class CountryPreference extends ListPreference {

	ImageButton deleteButton = null;
	boolean plus = false;
	PreferenceDelete pDel;
	String lang;

	public CountryPreference(Context context) {
		super(context);
	}

	/**
	 * Both hide and show do nothing while plus is true or deleteButton is still null.
	 */
	public void hideDelButton() {
		if ((!plus) && (deleteButton != null)) {
        	deleteButton.setVisibility(View.GONE);
		}
	}
	
	public void showDelButton() {
		if ((!plus) && (deleteButton != null)) {
        	deleteButton.setVisibility(View.VISIBLE);
		}
	}
	
	public CountryPreference(Context context, boolean isPlus, String lang, PreferenceDelete pDel) {
		super(context);
		plus = isPlus;
		this.lang = lang;
		this.pDel = pDel;
	}
	
	/**
	 * Used when inflated from attributes; plus is false, so the delete button can be toggled.
	 */
	public CountryPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		plus = false;
	}

}
