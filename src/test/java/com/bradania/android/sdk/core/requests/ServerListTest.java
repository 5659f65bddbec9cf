/*
 * Checks that SpeedRequestManager.parseServers maps a JSON array onto Server objects by Server's
 * own field names, keeping array order. Text that is not such an array must come back as an empty
 * list rather than an exception.
 */
package com.bradania.android.sdk.core.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradania.android.sdk.Public.Server;

import org.junit.Test;

import java.util.List;

/**
 * The server list as the config's getServers URL serves it: a JSON array under Server's names.
 */
public class ServerListTest {

    @Test
    public void listEntriesTakeServersJsonNames() {
        List<Server> servers = SpeedRequestManager.parseServers("[{\"Id\":12,\"Domain\":\"speed.example\",\"Scheme\":\"https\","
                + "\"Script\":\"php\",\"DownloadFolderPath\":\"/d/\",\"UploadFolderPath\":\"/u/\",\"UserIP\":\"192.0.2.7\","
                + "\"Location\":{\"City\":\"Oslo\",\"Country\":\"Norway\"}},{\"Id\":0,\"Domain\":\"127.0.0.1\","
                + "\"CustomDownloadURL\":\"http://127.0.0.1:1/download\"}]");

        assertEquals(2, servers.size());
        Server first = servers.get(0);
        assertEquals(Integer.valueOf(12), first.Id);
        assertEquals("speed.example", first.Domain);
        assertEquals("/u/", first.UploadFolderPath);
        assertEquals("192.0.2.7", first.UserIP);
        // printInfo is expected to join the Location's City and Country with a comma and a space.
        assertEquals("Oslo, Norway", first.printInfo());
        assertEquals("http://127.0.0.1:1/download", servers.get(1).CustomDownloadURL);
    }

    @Test
    public void anythingButAnArrayOfServersIsAnEmptyList() {
        // Empty text, an HTML page and a single object in place of an array each give an empty
        // list.
        assertTrue(SpeedRequestManager.parseServers("").isEmpty());
        assertTrue(SpeedRequestManager.parseServers("<html>busy</html>").isEmpty());
        assertTrue(SpeedRequestManager.parseServers("{\"Id\":1}").isEmpty());
    }
}
