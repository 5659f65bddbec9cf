/*
 * Mutable holder for two lists of app entries, with no logic.
 */
package com.lorderen.RNMisc;

import java.util.List;

public class FavouriteAppsModel {
    public List<String> appsOnHomeScreenList;
    public List<String> appsInFavoriteTrayList;
}
