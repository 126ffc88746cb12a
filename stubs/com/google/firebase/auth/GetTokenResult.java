// Stand-in for Firebase Authentication's ID token result (see FirebaseAuth in this folder and README.md).
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    public GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
