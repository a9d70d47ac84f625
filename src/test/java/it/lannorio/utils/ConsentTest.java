/*
 * Runs the app under Robolectric against the AppDriver.Server rule, after writing IAB TCF keys
 * into the default shared preferences as a consent tool would. It then checks which ad status the
 * main activity picks and what ConsentManagement answers. record has to run before each launch or
 * query, because both read the preferences it commits. In each bit string, character n (counting
 * from 0) stands for purpose n+1, or for vendor n+1 in vendorBits.
 */
package it.lannorio.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.preference.Preference;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import it.lannorio.AppDriver;
import it.lannorio.Preferences.MyPreferenceFragment;
import it.lannorio.Preferences.PrefsFragmentActivity;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

/**
 * The consent flow at the main screen's start and ConsentManagement's reading of the
 * IAB TCF record that a consent tool stores in the default preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    /** Version 2, created 2022-08-08 23:06:40 UTC (deciseconds "Pdb-YA", base64url). */
    private static final String TC_STRING = "CPdb-YAPdb-YAAAAAAENCZCgAAAAAAAAAAAAAAAAAAA";

    /**
     * As a JUnit rule, the server is set up and torn down around each test method.
     */
    @Rule
    public final AppDriver.Server backend = new AppDriver.Server();
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a fresh application, so consentManagementRules starts with
        // no TCF keys stored.
        ctx = RuntimeEnvironment.getApplication();
    }


    @Test
    public void consentRecordChoosesPersonalisedOrPlainAdsAndSettingsOfferPrivacyOptions() throws Exception {
        record("1111111111", "", true, false);
        LannorioRssReaderActivity a = AppDriver.launch().get();
        assertTrue(AppDriver.waitForFeeds(a, 20000));
        // Expected with every purpose and the Google vendor consented; the launch further down,
        // with purpose 3 refused, expects 1.
        assertEquals(2, a.adStatus);

        NavigationView nav = (NavigationView) a.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Robolectric only records started activities, so the settings screen is built from the
        // intent that the drawer action started for a result.
        PrefsFragmentActivity s = Robolectric.buildActivity(PrefsFragmentActivity.class,
                shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        MyPreferenceFragment f = (MyPreferenceFragment) s.getSupportFragmentManager().findFragmentByTag("PrefFrag");
        Preference privacy = f.findPreference("PrivacySettings");
        privacy.performClick();
        // Lets the work posted by the click run before the toast is read.
        AppDriver.idle(100);
        assertEquals(s.getString(R.string.Restart_app_apply_changes), ShadowToast.getTextOfLatestToast());

        // Purpose 3 (personalised ads profile) refused: plain ads on the next start.
        record("1101111111", "", true, false);
        // Character 2 of the purposes string is now '0', so purpose 3 is refused for this launch.
        LannorioRssReaderActivity b = AppDriver.launch().get();
        assertTrue(AppDriver.waitForFeeds(b, 20000));
        assertEquals(1, b.adStatus);
    }

    @Test
    public void consentManagementRules() {
        // No record that GDPR applies: no checks.
        assertTrue(ConsentManagement.canShowPersonalizedAds(ctx));
        assertEquals(0, ConsentManagement.getTCStringDate(ctx));

        // Empty purpose strings and a '0' at vendor 755 must give no ads.
        record("", "", false, false);
        assertFalse(ConsentManagement.canShowAds(ctx));
        record("1111111111", "", true, false);
        assertTrue(ConsentManagement.canShowPersonalizedAds(ctx));
        assertTrue(ConsentManagement.isConsentObtained(ctx));
        // The expected value is 16,600,000,000 deciseconds times 100, which is the creation time
        // in milliseconds.
        assertEquals(1660000000000L, ConsentManagement.getTCStringDate(ctx));
        // Purpose 4 refused: plain ads only.
        record("1110111111", "", true, false);
        assertFalse(ConsentManagement.canShowPersonalizedAds(ctx));
        assertTrue(ConsentManagement.canShowAds(ctx));
        // Purposes 2, 7, 9, 10 by legitimate interest only with the vendor's legitimate interest.
        record("1011110100", "0100001011", true, true);
        assertTrue(ConsentManagement.canShowAds(ctx));
        record("1011110100", "0100001011", true, false);
        // Only the vendor legitimate-interest bit has changed, so it alone turns ads off.
        assertFalse(ConsentManagement.canShowAds(ctx));
        // Vendor 755 (Google) without consent: no ads at all.
        record("1111111111", "", false, false);
        assertFalse(ConsentManagement.canShowAds(ctx));
    }

    /** Writes the TCF record as a consent tool does, GDPR applying. */
    private void record(String purposes, String purposesLI, boolean vendor, boolean vendorLI) {
        // commit writes synchronously, so the next launch or query sees the whole record.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_TCString", TC_STRING)
                .putString("IABTCF_PurposeConsents", purposes)
                .putString("IABTCF_PurposeLegitimateInterests", purposesLI)
                .putString("IABTCF_VendorConsents", vendorBits(vendor))
                .putString("IABTCF_VendorLegitimateInterests", vendorBits(vendorLI))
                .commit();
    }

    /**
     * Builds 800 vendor flags, all '1' except index 754 (vendor 755), which is set from the
     * argument.
     */
    private static String vendorBits(boolean google) {
        char[] bits = new char[800];
        Arrays.fill(bits, '1');
        bits[754] = google ? '1' : '0';
        return new String(bits);
    }
}
