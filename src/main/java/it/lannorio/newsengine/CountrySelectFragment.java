/*
 * Lists the countries from CountrySelectAdapter. Tapping one resets the feed settings to that
 * country's defaults through FeedSettings.resetToDefaults, sets result code 10 and finishes the
 * host activity. When the arguments contain a "firstTime" key, the reset happens at once.
 * Otherwise a confirmation dialog naming the country comes first, and choosing "no" just closes
 * it.
 */
package it.lannorio.newsengine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import it.lannorio.Country.CountrySelectAdapter;
import it.lannorio.feedsettings.FeedSettings;

public class CountrySelectFragment extends Fragment{

	boolean firstTime = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	   View v = inflater.inflate(R.layout.activity_country_select, null);
	    final ListView listView = (ListView)v.findViewById(R.id.countryListView);
	    CountrySelectAdapter countryAdapter = new CountrySelectAdapter(getActivity());
	    listView.setAdapter(countryAdapter);
	    Bundle extras = getArguments();
	    if (extras!=null){
	       // Only the key's presence matters; its value is never read.
	       if (extras.containsKey("firstTime")){
	       firstTime = true;
	    }
	    }
		final FragmentActivity activity = getActivity();
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
		   	if (firstTime){
		    	FeedSettings settings = new FeedSettings(activity);
		    	// The adapter's item at the tapped position is the country string that
		    	// resetToDefaults receives.
		    	settings.resetToDefaults((String)listView.getAdapter().getItem(position));
		    	// The starting activity receives code 10 in onActivityResult.
		    	getActivity().setResult(10);
		    	getActivity().finish();	    		
		    }else{		
			new AlertDialog.Builder(activity) 
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.settings_reset_feeds_to_country_title)
			.setMessage(String.format(activity.getResources().getString(R.string.settings_reset_feeds_to_country_message), listView.getAdapter().getItem(position)))
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { 		
				public void onClick(DialogInterface dialog, int which) {
				FeedSettings settings = new FeedSettings(activity);				
				settings.resetToDefaults((String)listView.getAdapter().getItem(position));
				getActivity().setResult(10);
				getActivity().finish();
				}
				})
			.setNegativeButton(android.R.string.no, null).show();
		}
		}
	    	
		});
		return v;
	}
	

}
