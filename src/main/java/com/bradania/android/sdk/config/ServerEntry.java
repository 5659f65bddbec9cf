package com.bradania.android.sdk.config;

import com.bradania.android.sdk.Public.Server;

/** A server listed in the test settings ("SimServers"/"WifiServers"): the same entry as {@link Server}. */
public class ServerEntry extends Server {
}
