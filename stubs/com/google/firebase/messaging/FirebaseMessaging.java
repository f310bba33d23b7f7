// Stand-in for Firebase Cloud Messaging's client (its server and Play services can't be had
// here): getToken() is the task that gives this install's token, which the stand-in makes once at
// random and keeps; setAutoInitEnabled(true) makes the token at once.
package com.google.firebase.messaging;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private String token;

    public interface OnCompleteListener {
        void onComplete(TokenTask task);
    }

    public static class TokenTask {
        private final String result;

        TokenTask(String result) {
            this.result = result;
        }

        public boolean isSuccessful() {
            return result != null;
        }

        public String getResult() {
            return result;
        }

        public TokenTask addOnCompleteListener(OnCompleteListener listener) {
            listener.onComplete(this);
            return this;
        }
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized TokenTask getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return new TokenTask(token);
    }

    public void setAutoInitEnabled(boolean autoInitEnabled) {
        if (autoInitEnabled) {
            getToken();
        }
    }
}
