/*
 * When the framework reports a refreshed instance-ID token, onTokenRefresh fetches the current
 * token, logs it through the crash reporter, and passes it to sendTokenToServer.
 */
package com.valnoria.notification;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.valnoria.util.CrashReporter;

public class BarqInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        CrashReporter.log("notification", "Refreshed token: " + refreshedToken);
        sendTokenToServer(refreshedToken);
    }

    private void sendTokenToServer(String token) {
    }
}
