/*
 * Base activity that applies the saved language before its views load and passes units and locale
 * calls on to the shared CommonToolsApplication. attachBaseContext runs first and reads the locale
 * straight from the ABCOMMONTOOLS preferences file, because the application's managers may not be
 * bound yet. onCreate then calls bindResources and points the CTLanguage handler at a context with
 * the locale applied. rootApplication must be assigned before any such activity is created.
 */
package com.telradex.common.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.telradex.common.CTLanguage;
import com.telradex.common.PreferencesManager;
import com.telradex.common.units.FieldGrabber;

import java.util.Locale;

//Helper class to handle text localization
public class LocaleBaseActivity extends AppCompatActivity {

    public static CommonToolsApplication rootApplication;

    /**
     * Read from the "ABCOMMONTOOLS" preferences file, where CommonToolsApplication saves it.
     */
    public static final String PREFERRED_APP_LOCALE = CommonToolsApplication.PREFERRED_APP_LOCALE;
    protected static boolean init_units = true;
    /**
     * Set in onCreate from the application's stored locale.
     */
    protected Locale lastLocale;

    public LocaleBaseActivity() {}

    public LocaleBaseActivity(int contentLayoutId) {
        super(contentLayoutId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the application's managers before loadLocale, which reads preferencesManager.
        rootApplication.bindResources(this);

        lastLocale = loadLocale();

        // Expects the registered LanguageHandler to be a CTLanguage; any other subclass throws
        // ClassCastException here.
        CTLanguage lang = (CTLanguage)LanguageHandler.instance;
        lang.ctx = updateBaseContextLocale(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context is what makes this activity's resources use the chosen locale.
        base = updateBaseContextLocale(base);
        super.attachBaseContext(base);
    }

    public float convertDpToPixel(float dp) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi divided by 160 gives the scale; for example, 10 dp at 480 dpi is 30 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }


    private Context updateBaseContextLocale(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ABCOMMONTOOLS", Context.MODE_PRIVATE);
        String language = prefs.getString(PREFERRED_APP_LOCALE, "System"); // Saved language setting
        Locale locale = Resources.getSystem().getConfiguration().locale; // Get device language

        // Any other name, including "System", keeps the device locale from the system
        // configuration, which setDefault below does not change.
        switch (language) {
            case "Deutsch": locale = Locale.GERMAN; break;
            case "English": locale = Locale.ENGLISH; break;
            case "French": locale = Locale.FRENCH; break;
            case "Italian": locale = Locale.ITALIAN; break;
            case "Spanish": locale = new Locale("es"); break;
        }

        // setDefault changes the default locale for the whole process, not just this activity.
        Locale.setDefault(locale);
        FieldGrabber.SetLocale(locale);
        return updateResourcesLocale(context, locale);
    }

    private Context updateResourcesLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        // Works on a copy of the configuration, so the original context's resources keep their
        // settings.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        Locale.setDefault(locale);
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }


    @SuppressWarnings("deprecation")
    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Locale.setDefault(locale);
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }


    //MARK: English/Metric util functions The following manage a lot of situations with preferences and applying preferences.
    protected void setUnits(String units)  {
        // This and the helpers below need rootApplication to be assigned and bound.
        rootApplication.setUnits(units);
    }

    protected String getUnits() {
        return rootApplication.getUnits();
    }

    protected  void activateUnits() {
        rootApplication.activateUnits();
    }

    //MARK: Locale Management

    protected void setLocale(String locale) {
        rootApplication.setLocale(locale);
    }


    protected void activateLocale() {
        // Resolves to the private setLocale(Locale) because loadLocale returns a Locale, so it
        // reapplies the stored locale to CTLanguage without saving it.
        setLocale(loadLocale());
    }


    protected String getLanguage() {
        return getLanguage(rootApplication.preferencesManager);
    }

    protected String getLanguage(PreferencesManager prefs) {
        return rootApplication.getLanguage(prefs);
    }

    protected Locale loadLocale() {
        return rootApplication.loadLocale();
    }

    protected Locale loadLocale(PreferencesManager prefs) {
        return rootApplication.loadLocale(prefs);
    }

    protected Locale loadLocale(String localString) {
        return rootApplication.loadLocale(localString);
    }

    private void setLocale(Locale locale) {
        rootApplication.setLocale(locale);
    }

    public String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        // For example, SDK 33 with release 13 gives "33 (13)".
        return sdkVersion + " (" + release +")";
    }

}
