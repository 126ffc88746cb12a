// Stand-in for Firebase Authentication's provider data (see FirebaseAuth in this folder and README.md).
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
