package com.telradex.common;

import com.telradex.common.model.DialogBaseActivity;

/**
 * Base of the library's profile screens: the shared profile and preference managers.
 */
public class ABActivity extends DialogBaseActivity {

    public ProfileManager getProfiles() {
        return ProfileManager.instance != null ? ProfileManager.instance : new ProfileManager(this);
    }

    public PreferencesManager getPrefs() {
        return PreferencesManager.getInstance() != null ? PreferencesManager.getInstance() : new PreferencesManager(this);
    }
}
