// Stand-in for FirebaseUI Auth's sign-in screen (see AuthUI in this folder and README.md): it signs
// in a local user with the first provider asked for and returns RESULT_OK at once. The user's
// e-mail comes from the system property signin.email (default user@localhost).
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.List;

public class SignInStandInActivity extends Activity {
    static final String EXTRA_PROVIDERS = "providers";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> providers = getIntent().getStringArrayListExtra(EXTRA_PROVIDERS);
        String provider = providers == null || providers.isEmpty() ? "firebase" : providers.get(0);
        String email = System.getProperty("signin.email", "user@localhost");
        FirebaseAuth.getInstance().signIn(new FirebaseUser(email, email.split("@")[0], provider));
        setResult(RESULT_OK);
        finish();
    }
}
