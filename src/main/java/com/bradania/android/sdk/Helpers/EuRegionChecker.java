package com.bradania.android.sdk.Helpers;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.network.SettingsStore;

import java.util.HashSet;

public final class EuRegionChecker {

    private static HashSet<String> countryCodes = new HashSet<>();
    private static Boolean cachedRestricted = null;

    static {
        // Fill the HashSet with country codes
        countryCodes.add("KR"); // South Korea
        countryCodes.add("JP"); // Japan
        countryCodes.add("BR"); // Brazil

        countryCodes.add("AT"); // Austria
        countryCodes.add("BE"); // Belgium
        countryCodes.add("BG"); // Bulgaria
        countryCodes.add("HR"); // Croatia
        countryCodes.add("CY"); // Cyprus
        countryCodes.add("CZ"); // Czech Republic
        countryCodes.add("DK"); // Denmark
        countryCodes.add("EE"); // Estonia
        countryCodes.add("FI"); // Finland
        countryCodes.add("FR"); // France
        countryCodes.add("DE"); // Germany
        countryCodes.add("GR"); // Greece
        countryCodes.add("HU"); // Hungary
        countryCodes.add("IE"); // Ireland
        countryCodes.add("IT"); // Italy
        countryCodes.add("LV"); // Latvia
        countryCodes.add("LT"); // Lithuania
        countryCodes.add("LU"); // Luxembourg
        countryCodes.add("MT"); // Malta
        countryCodes.add("NL"); // Netherlands
        countryCodes.add("PL"); // Poland
        countryCodes.add("PT"); // Portugal
        countryCodes.add("RO"); // Romania
        countryCodes.add("SK"); // Slovakia
        countryCodes.add("SI"); // Slovenia
        countryCodes.add("ES"); // Spain
        countryCodes.add("SE"); // Sweden

        countryCodes.add("GB"); // United Kingdom
        countryCodes.add("IS"); // Iceland
        countryCodes.add("NO"); // Norway

        countryCodes.add("GP"); // Guadeloupe (French overseas department)
        countryCodes.add("GF"); // French Guiana (French overseas department)
        countryCodes.add("MQ"); // Martinique (French overseas department)
        countryCodes.add("YT"); // Mayotte (French overseas department)
        countryCodes.add("RE"); // Réunion (French overseas department)
        countryCodes.add("MF"); // Saint Martin (French overseas collectivity)
        countryCodes.add("LI"); // Liechtenstein
    }

    /**
     * Optional setter for location-allowed flag.
     */
    public static void setLocationAllowed(Context ctx, boolean allowed) {
        if (ctx == null) {
            return;
        }
        SettingsStore.getInstance(ctx.getApplicationContext()).setLocationAllowed(allowed);
    }

    /**
     * Checks whether the country of the given location is in the listed
     * country set. The result is cached.
     *
     * @param ctx Context.
     * @param l   Location
     * @return true if the country is listed or cannot be determined, false otherwise.
     */
    public static boolean isInRestrictedLocation(Context ctx, Location l) {
        Context appCtx = ctx.getApplicationContext();

        if (appCtx.getPackageName().contentEquals("com.example.vendorapp")) {
            return false;
        }

        boolean allowed = SettingsStore.getInstance(appCtx).isLocationAllowed();
        if (!allowed) {
            return false;
        }

        if (cachedRestricted != null) {
            return cachedRestricted;
        }

        try {
            LocationTracker lt = new LocationTracker(appCtx);
            String countryCode = lt.getCountryCode(l);
            if (countryCode == null || countryCode.isEmpty()) {
                return true;
            }
            cachedRestricted = countryCodes.contains(countryCode.toUpperCase());
            return cachedRestricted;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Same check without a known location.
     *
     * @param ctx Context.
     * @return true if the country is listed or cannot be determined, false otherwise.
     */
    public static boolean isInRestrictedLocation(Context ctx) {
        return isInRestrictedLocation(ctx, null);
    }

    /**
     * @param ctx         Context.
     * @param countryCode Local country code.
     * @return true if the country code is listed or unknown, false otherwise.
     */
    public static boolean isInRestrictedCountry(Context ctx, String countryCode) {
        Context appCtx = ctx.getApplicationContext();

        if (appCtx.getPackageName().contentEquals("com.example.vendorapp")) {
            return false;
        }

        boolean allowed = SettingsStore.getInstance(appCtx).isLocationAllowed();
        if (!allowed) {
            return false;
        }

        if (cachedRestricted != null) {
            return cachedRestricted;
        }

        if (countryCode == null || countryCode.isEmpty()) {
            return true;
        }
        cachedRestricted = countryCodes.contains(countryCode.toUpperCase());
        return cachedRestricted;
    }
}
