/*
 * Holds one VPN connection's server, shared secret, user name and password; each field is set only
 * through its own setter, and none is checked on the way in.
 */
package com.lorderen.services.VpnUtils;

/**
 * VPN connection profile, stored as JSON (Gson) in the "VPNService" preferences.
 */
public class VpnProfile {
    private String server;
    private String sharedSecret;
    private String user;
    private String password;

    public void setServer(String server) {
        this.server = server;
    }

    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
