// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry here
// serves: a sign-in service is not rebuilt. It holds the one signed-in user in this process; the
// stand-in sign-in screen (com.firebase.ui.auth.SignInStandInActivity) sets it. See README.md.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Called by the stand-in sign-in screen when the user signs in. */
    public void signIn(FirebaseUser user) {
        currentUser = user;
    }

    public void signOut() {
        currentUser = null;
    }
}
