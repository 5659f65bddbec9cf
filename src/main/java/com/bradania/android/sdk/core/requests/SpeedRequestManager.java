package com.bradania.android.sdk.core.requests;

import android.content.Context;

import com.bradania.android.sdk.Helpers.ProbeHelper;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.data.remoteconfig.Config;
import com.bradania.android.sdk.network.Ping;
import com.bradania.android.sdk.speedtest.ConnectionInfo;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

/**
 * Server requests of the active test: the server list named by the config, and the best server
 * of it. Calls back before returning.
 */
public class SpeedRequestManager {

    private static Server lastGoodServer = null;

    /**
     * Fetches the list from the config's getServers URL and answers the server with the lowest
     * ping (the first one when none answers). With cached, a server kept by saveTestResult is
     * answered without a fetch.
     */
    public static void findServer(Context context, ResultCallback callback, boolean cached) {
        if (cached && lastGoodServer != null) {
            callback.onSuccess(new Server(lastGoodServer));
            return;
        }
        String url = null;
        try {
            Config config = ProbeHelper.loadConfig(context, null);
            url = config.getSettings().getServers().getUrl(context);
        } catch (Exception e) {
        }
        if (url == null) {
            callback.onError("No server list");
            return;
        }
        List<Server> servers = parseServers(ConnectionInfo.fetchUrlContent(url, 1024 * 1024));
        if (servers.isEmpty()) {
            callback.onError("Empty server list");
            return;
        }
        Server best = servers.get(0);
        int bestPing = Integer.MAX_VALUE;
        for (Server server : servers) {
            int ping = Ping.pingMinMs(server.Domain, 3, 2, 0.2);
            if (ping >= 0 && ping < bestPing) {
                bestPing = ping;
                best = server;
            }
        }
        callback.onSuccess(best);
    }

    /**
     * The servers of a JSON array (the Gson names are Server's); empty for anything else.
     */
    static List<Server> parseServers(String json) {
        try {
            Server[] servers = new Gson().fromJson(json, Server[].class);
            if (servers != null)
                return Arrays.asList(servers);
        } catch (Exception e) {
        }
        return Arrays.asList();
    }

    /**
     * With keepServer, the server that produced this valid result is answered by a cached
     * findServer.
     */
    public static void saveTestResult(Context context, SpeedTestResult result, boolean keepServer) {
        if (keepServer && result != null && result.getServer() != null)
            lastGoodServer = new Server(result.getServer());
    }
}
