package it.lannorio.utils;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.michaelflisar.gdprdialog.GDPRSetup;
import com.michaelflisar.gdprdialog.a;

import it.lannorio.MobileServices;
import it.lannorio.newsengine.R;

import unnamed.rb0;
import unnamed.sb0;

/**
 * Classe singleton che si occupa di mostrare la finestra per la privacy
 */
public class PnutsGDPR
{
    // Singleton
    private static PnutsGDPR mGDPR;

    private final GDPRSetup mGDPRsetup;

    public PnutsGDPR(Context context) {
        GDPRSetup setup = MobileServices.getGDPRSetup(context);
        // Chained calls all act on the one setup object, which is then handed back to
        // MobileServices before being stored.
        setup.H(context.getString(R.string.privacyURL)) // dove leggere la privacy
                .A(false)
                .C(sb0.s)
                .D(3 * 1000, 3 * 1000)
                .B(false)
                .F(true)
                .E(false)
                .I(true)
                .J(true);
        MobileServices.applyGDPRSetup(setup);
        mGDPRsetup = setup;
    }


    /* Singleton instantiator */
    public static PnutsGDPR getInstance(Context context) {
        // Lazy creation without synchronization; two threads racing on first use can each build an
        // instance. The first context passed is used only during construction to read the privacy
        // URL and build the setup.
        if(mGDPR == null)
            mGDPR = new PnutsGDPR(context);
        return mGDPR;
    }


    /**
     *  If our user needs to be advised and asked, show the dialog
     * @param activity Should implement a.c
     */
    public <T extends AppCompatActivity & a.c> void checkIfNeedsToBeShown(T activity) {
        // Decides from the stored setup whether the dialog must be shown; results go back through
        // the activity's a.c callbacks.
        a.e().b(activity, mGDPRsetup);
    }

    /**
     * Show the dialog for the given location
     */
    public void showDialog(AppCompatActivity activity, rb0 location) {
        a.e().k(activity, mGDPRsetup, location);
    }

    /**
     * Show the dialog assuming the user is in the EEA or the location is unknown
     */
    public void showDialog(AppCompatActivity activity) {
        // Unknown location is treated like the EEA, so the dialog is always offered.
        a.e().k(activity, mGDPRsetup, rb0.IN_EAA_OR_UNKNOWN);
    }
}
