/*
 * Shows the feed settings as a drag-sortable list inside a preference screen, backed by a
 * FeedSettingsAdapter that is also the list's drop and remove listener. onAttach creates the
 * adapter and hands it to the owning PrefsActivity, so the activity and this fragment work on the
 * same instance. onCreateView makes a fallback adapter only if none exists yet, then wires it to
 * the list. On pause the adapter saves the feed order if its preferences check passes, and the
 * activity's result code is set.
 */
package it.lannorio.feedsettings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DragSortListView;

import it.lannorio.newsengine.PrefsActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.MyLog;

/**
 * Feed Settings preference screen
 */
@TargetApi (Build.VERSION_CODES.HONEYCOMB)
public class FeedsSettingsPrefFragment extends PreferenceFragment {
    public PrefsActivity act;
    DragSortListView dlv;
    private FeedSettingsAdapter fsa;

    public FeedSettingsAdapter getFsa() {
        return fsa;
    }

    public void setFsa(FeedSettingsAdapter fsa) {
        this.fsa = fsa;
    }

    boolean checkValidPreferences() {
        return fsa.checkValidPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MyLog.d("FeedsSettingsPrefFragment", "onCreateView");
        View v = inflater.inflate(R.layout.feedsettings, container, false);
        dlv = (DragSortListView) v.findViewById(R.id.dslv);
        dlv.setCacheColorHint(Color.WHITE);

        // onAttach runs before onCreateView and normally leaves fsa set; this branch creates and
        // shares one the same way if fsa is still null.
        if (fsa == null) {
            fsa = new FeedSettingsAdapter(getActivity());
            if (act != null) {
                act.fsa = fsa;
            }
        }
        dlv.setAdapter(fsa);
        dlv.setDropListener(fsa);
        dlv.setRemoveListener(fsa);
        MyLog.d("FeedsSettingsPrefFragment", "onCreateView Done");
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        // A new adapter is made on every attach and replaces any adapter given through setFsa; the
        // cast fails with ClassCastException unless the host is a PrefsActivity.
        fsa = new FeedSettingsAdapter(activity);
        act = (PrefsActivity) activity;
        act.fsa = fsa;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        act = null;
        super.onDetach();
    }

    //Save feeds order if valid.
    @Override
    public void onPause() {
        super.onPause();
        if (fsa.checkValidPreferences()) {
            fsa.saveFeedsOrder();
        }
        // This is set whether or not the order was saved.
        act.setResult(Activity.RESULT_FIRST_USER + 3);
    }
}
