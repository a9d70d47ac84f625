/*
 * Starts the InMobi SDK with an app key, then copies each targeting value held by TorrozaAdManager
 * into it. Numeric values count as set only when positive, and object values only when non-null.
 * Ethnicity, gender and marital status are turned into InMobi enum constants by building a
 * constant name and calling valueOf. City, state and country are sent together as one call.
 * Marital status is sent on every call, as UNKNOWN when none is set.
 */
package com.torroza.android.v2.provider;

import android.app.Activity;
import android.location.Location;

import com.inmobi.commons.EthnicityType;
import com.inmobi.commons.GenderType;
import com.inmobi.commons.InMobi;
import com.inmobi.commons.MaritalStatus;
import com.torroza.android.DeviceLocation;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.v2.Task;

import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Copies the targeting values held by TorrozaAdManager into the InMobi SDK; each value is passed
 * only when set.
 */
abstract public class InMobiBaseProvider extends BaseProvider {
    private static final String TAG = "InMobiBaseProvider";

    public static void initInMobi(Activity context, String appKey) {
        // Initialization runs before any targeting setter, so every value below is applied after
        // the SDK has received the app key.
        InMobi.initialize(context, appKey);

        int age = TorrozaAdManager.getAge();
        // An age of zero or less counts as unset and is skipped.
        if (age > 0) {
            InMobi.setAge(age);
            TorrozaLog.d(TAG, " setting age to " + age);
        }

        String areacode = TorrozaAdManager.getRequestAreaCode();
        if (areacode != null) {
            InMobi.setAreaCode(areacode);
            TorrozaLog.d(TAG, " setting area code to " + areacode);
        }

        DeviceLocation dloc = TorrozaAdManager.getLocationAwareness();
        if (dloc != null) {
            Location location = dloc.getLocation();
            InMobi.setCurrentLocation(location);
            TorrozaLog.d(TAG, " setting current location to " + location);
        }

        GregorianCalendar dob = TorrozaAdManager.getBirthday();
        if (dob != null) {
            InMobi.setDateOfBirth(dob);
            TorrozaLog.d(TAG, " setting birthday to " + dob);
        }

        if (TorrozaAdManager.getEthnicity() != null) {
            String netheStr = TorrozaAdManager.getEthnicity().toString();
            String value = "UNKNOWN";
            // Matches on the prefix of the enum's toString, so a value whose text starts with
            // "White" becomes CAUCASIAN. Any text with no matching prefix stays UNKNOWN.
            if (netheStr.startsWith("African")) {
                value = "AFRICANAMERICAN";
            } else if (netheStr.startsWith("White")) {
                value = "CAUCASIAN";
            } else if (netheStr.startsWith("Asian")) {
                value = "ASIAN";
            } else if (netheStr.startsWith("Hispanic")) {
                value = "HISPANIC";
            } else if (netheStr.startsWith("Other")) {
                value = "OTHER";
            }
            // The chosen name must be an EthnicityType constant, because Enum.valueOf throws
            // IllegalArgumentException for an unknown name.
            InMobi.setEthnicity(EthnicityType.valueOf(value));
            TorrozaLog.d(TAG, " setting ethnicity to " + value);
        }

        if (TorrozaAdManager.getGender() != null) {
            String ngStr = TorrozaAdManager.getGender().toString();
            // Upper-cases the gender text, so "Male" becomes "MALE". "OTHER" is then mapped to
            // UNKNOWN. The result must name a GenderType constant or valueOf throws.
            String value = ngStr.toUpperCase(Locale.getDefault());
            if (value.equals("OTHER")) {
                value = "UNKNOWN";
            }
            InMobi.setGender(GenderType.valueOf(value));
            TorrozaLog.d(TAG, " setting gender to " + value);
        }

        int hhi = TorrozaAdManager.getHouseholdIncome();
        // An income of zero or less counts as unset and is skipped.
        if (hhi > 0) {
            InMobi.setIncome(hhi);
            TorrozaLog.d(TAG, " setting income to " + hhi);
        }

        String keywords = TorrozaAdManager.getKeywords();
        if (keywords != null) {
            InMobi.setInterests(keywords);
            TorrozaLog.d(TAG, " setting Interests to " + keywords);
        }

        String city = TorrozaAdManager.getCity();
        String state = TorrozaAdManager.getState();
        String country = TorrozaAdManager.getCountryCode();
        // Runs when at least one of the three parts is non-empty. Each null part is then replaced
        // by an empty string so that all three can be passed. For example, city "Austin" with null
        // state and country sends ("Austin", "", "").
        if (((city != null) && (0 < city.length())) || ((state != null) && (0 < state.length())) || ((country != null) && (0 < country.length()))) {
            // we have at least one location component, so let's send 'em all
            if (city == null) {
                city = "";
            }
            if (state == null) {
                state = "";
            }
            if (country == null) {
                country = "";
            }
            InMobi.setLocationWithCityStateCountry(city, state, country);
            TorrozaLog.d(String.format("%s setting city state country to '%s', '%s', '%s'", TAG, city, state, country));
        }

        TorrozaAdManager.MaritalStatus nmarital = TorrozaAdManager.getMarital();
        String maritalStr = "UNKNOWN";
        String mstr = null;
        if (nmarital != null) {
            mstr = nmarital.toString();
        }
        // Divorced, Single and Married are mapped explicitly, with Married becoming RELATIONSHIP.
        // Any other text is passed through unchanged and must match a MaritalStatus constant. A
        // null status leaves the value at UNKNOWN.
        if (mstr != null) {
            maritalStr = mstr;
            if (mstr.equals("Divorced")) {
                maritalStr = "DIVORCED";
            } else if (mstr.equals("Single")) {
                maritalStr = "SINGLE";
            } else if (mstr.equals("Married")) {
                maritalStr = "RELATIONSHIP";
            }
        }
        // Unlike the other values, marital status is set on every call.
        InMobi.setMaritalStatus(MaritalStatus.valueOf(maritalStr));
        TorrozaLog.d(TAG, " setting marital status to " + maritalStr);

        String postalcode = TorrozaAdManager.getRequestPostalCode();
        if (postalcode != null) {
            InMobi.setPostalCode(postalcode);
            TorrozaLog.d(TAG, " setting postal code to " + postalcode);
        }

        TorrozaLog.d(TAG, "SDK is initialized using InMobi version " + InMobi.getVersion());
    }

    protected Task task;
    protected Object imAdRequest;
}
