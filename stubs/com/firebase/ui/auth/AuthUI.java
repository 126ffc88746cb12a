// Stand-in for FirebaseUI Auth (com.firebase.ui:firebase-ui-auth), which no registry here serves:
// a sign-in service is not rebuilt. The sign-in intent opens SignInStandInActivity, which signs a
// local user in with the first provider asked for. See README.md.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * FirebaseUI's signOut returns a Task and also signs out of the identity providers; this one
     * only signs out of FirebaseAuth, returns nothing and ignores the context.
     */
    public void signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
    }

    public static class SignInIntentBuilder {
        private final List<IdpConfig> providers = new ArrayList<>();

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> configs) {
            providers.clear();
            providers.addAll(configs);
            return this;
        }

        public Intent build() {
            Intent intent = new Intent().setClassName("com.telmerel.bdx", SignInStandInActivity.class.getName());
            ArrayList<String> ids = new ArrayList<>();
            for (IdpConfig config : providers) {
                ids.add(config.providerId);
            }
            return intent.putStringArrayListExtra(SignInStandInActivity.EXTRA_PROVIDERS, ids);
        }
    }

    public static class IdpConfig {
        final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static class AppleBuilder {
            public IdpConfig build() {
                return new IdpConfig("apple.com");
            }
        }
    }
}
