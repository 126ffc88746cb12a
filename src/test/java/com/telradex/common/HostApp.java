package com.telradex.common;

import com.telradex.common.model.CommonToolsApplication;
import com.telradex.common.model.LocaleBaseActivity;

import java.util.Locale;

/** A host app of the library, as the README shows one: its Application subclass. */
public class HostApp extends CommonToolsApplication {

    @Override
    public void onCreate() {
        // the managers first: the library's onCreate reads Globals, whose profiles read the units
        PreferencesManager.instance = null;
        LocaleBaseActivity.rootApplication = this;
        bindResources(this);
        super.onCreate();
    }

    @Override
    public void activateUnits() {
    }

    @Override
    public Locale loadLocale(String name) {
        return "Deutsch".equals(name) ? Locale.GERMAN : Locale.ENGLISH;
    }
}
