/*
 * Static helpers around Firebase Authentication and the FirebaseUI sign-in screen. The SignOn
 * variants build a FirebaseUI sign-in intent offering Google and Apple, Google only, or Apple
 * only, and start it for a result under DefaultRequestCode, so the calling fragment or activity
 * must check that code in its onActivityResult. The getters read the current Firebase user, and
 * the SignOut methods end the session.
 */
package com.telradex.common.auth;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;

import java.util.Arrays;
import java.util.List;

public class Firebase {
    /**
     * Public and mutable; callers such as SignOn compare result codes against it, so the launch
     * and the check both read whatever value it holds at call time.
     */
    public static int DefaultRequestCode = 700;

    public static boolean IsSignedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }
    /**
     * Requires a signed-in user: getCurrentUser() is dereferenced directly, so calling this while
     * signed out throws a NullPointerException; check IsSignedIn first.
     */
    public static String GetUserEmail() {
        return FirebaseAuth.getInstance().getCurrentUser().getEmail();
    }
    public static String GetUserDisplayName() {
        return FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
    }
    /**
     * Returns the provider id of the last entry in the user's provider list, or "firebase" when
     * that list is empty; like the getters above, it needs a signed-in user.
     */
    public static String GetProviderData(){
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if( user.getProviderData().size() > 0 ){
            return ((UserInfo) user.getProviderData().get(user.getProviderData().size()-1)).getProviderId();
        }
        return "firebase";
    }

    /**
     * The Fragment and FragmentActivity overloads are identical apart from the receiver, which is
     * what gets the result callback.
     */
    public static void SignOn(Fragment activity) {
        activity.startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(GetProviders())
                        .build(),
                DefaultRequestCode
        );
    }

    public static void SignOn(FragmentActivity activity) {
        activity.startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(GetProviders())
                        .build(),
                DefaultRequestCode
        );
    }

    public static void SignOnGoogle(Fragment activity) {
        activity.startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(GetGoogleProvider())
                        .build(),
                DefaultRequestCode
        );
    }

    public static void SignOnGoogle(FragmentActivity activity) {
        activity.startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(GetGoogleProvider())
                        .build(),
                DefaultRequestCode
        );
    }

    public static void SignOnApple(Fragment activity) {
        activity.startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(GetAppleProvider())
                        .build(),
                DefaultRequestCode
        );
    }

    public static void SignOnApple(FragmentActivity activity) {
        activity.startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(GetAppleProvider())
                        .build(),
                DefaultRequestCode
        );
    }

    @Deprecated
    public static void SignOut(){
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Any exception from the AuthUI sign-out is swallowed so the FirebaseAuth sign-out below
     * always runs; AuthUI.signOut returns a Task and finishes asynchronously.
     */
    public static void SignOut(Context context) {
        try {
            AuthUI.getInstance().signOut(context);
        }catch (Exception e) {

        }

        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Arrays.asList gives a fixed-size list, built fresh on each call.
     */
    private static List<AuthUI.IdpConfig> GetProviders(){
        return Arrays.asList(
                new AuthUI.IdpConfig.GoogleBuilder().build(),
                new AuthUI.IdpConfig.AppleBuilder().build()
        );
    }

    private static List<AuthUI.IdpConfig> GetAppleProvider(){
        return Arrays.asList(
                new AuthUI.IdpConfig.AppleBuilder().build()
        );
    }

    private static List<AuthUI.IdpConfig> GetGoogleProvider(){
        return Arrays.asList(
                new AuthUI.IdpConfig.GoogleBuilder().build()
        );
    }
}
