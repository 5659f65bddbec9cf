// Stand-in for Firebase's InstanceIdResult (Firebase is a cloud service these machines can't reach; see
// FirebaseInstanceId).
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
