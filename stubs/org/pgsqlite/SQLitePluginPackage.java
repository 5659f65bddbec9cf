// Stand-in for org.pgsqlite.SQLitePluginPackage, the React Native package of react-native-sqlite-storage: its JavaScript is not
// part of this project, so the package adds no native modules and no view managers.
package org.pgsqlite;

import com.facebook.react.ReactPackage;

public class SQLitePluginPackage implements ReactPackage {
}
