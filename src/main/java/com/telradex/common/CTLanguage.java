/*
 * Resolves user-facing text from the app's string resources by key name and maps display language
 * names to Locale objects. The two getString methods look the key up at run time through the
 * Context in ctx, so the constructor must have set it before either is called; GetLocale is static
 * and needs no instance.
 */
package com.telradex.common;

import android.content.Context;

import com.telradex.common.model.LanguageHandler;

import java.util.Locale;

public class CTLanguage extends LanguageHandler
{
  public static final String LANGUAGE_SPANISH = "Spanish";
  public static final String LANGUAGE_ENGLISH = "English";
  public static final String LANGUAGE_ITALIAN = "Italian";
  public static final String LANGUAGE_DEUTSCH = "Deutsch";
  public static final String LANGUAGE_FRENCH = "French";
  public static final String LANGUAGE_POLISH = "Polish";
  public static final String LANGUAGE_DANISH = "Danish";
  public static final String LANGUAGE_SWEDISH = "Swedish";
  public static final String LANGUAGE_RUSSIAN = "Russian";
  public static final String LANGUAGE_HUNGARIAN = "Hungarian";
  public static final String LANGUAGE_NORWEGIAN = "Norwegian";
  public static final String LANGUAGE_FINNISH = "Finnish";

  public Context ctx;

  public CTLanguage(Context mainCtx)
  {
    ctx = mainCtx;
  }

  /**
   * Looks the key up by name in the app's own package; an unknown key yields ID 0, and
   * Resources.getString then throws Resources.NotFoundException.
   */
  @Override
  public String getString(String stringKey)
  {
    int resourceId = ctx.getResources().getIdentifier(stringKey, "string", ctx.getPackageName());
    return ctx.getResources().getString(resourceId);
  }

  /**
   * Same lookup as the one-argument form, then fills the resource's format specifiers from args,
   * e.g. "Range %s" with "300" becomes "Range 300".
   */
  @Override
  public String getString(String stringKey, String... args)
  {
    int resourceId = ctx.getResources().getIdentifier(stringKey, "string", ctx.getPackageName());
    return String.format(ctx.getResources().getString(resourceId), args);
  }

  /**
   * Matching is exact and case-sensitive against the LANGUAGE_ constants; any other name keeps the
   * device default locale, and a null name throws NullPointerException from the string switch.
   */
  public static Locale GetLocale(String lang)
  {
    Locale locale = Locale.getDefault();
    switch (lang)
    {
      case LANGUAGE_SPANISH:
        locale = new Locale("es");
        break;
      case LANGUAGE_ITALIAN:
        locale = Locale.ITALIAN;
        break;
      case LANGUAGE_ENGLISH:
        locale = Locale.ENGLISH;
        break;
      case LANGUAGE_DEUTSCH:
        locale = Locale.GERMAN;
        break;
      case LANGUAGE_FRENCH:
        locale = Locale.FRENCH;
        break;
      case LANGUAGE_POLISH:
        locale = new Locale("pl");
        break;
      case LANGUAGE_DANISH:
        locale = new Locale("da");
        break;
      case LANGUAGE_SWEDISH:
        locale = new Locale("sv");
        break;
      case LANGUAGE_RUSSIAN:
        locale = new Locale("ru");
        break;
      case LANGUAGE_HUNGARIAN:
        locale = new Locale("hu");
        break;
      case LANGUAGE_NORWEGIAN:
        locale = new Locale("no");
        break;
      case LANGUAGE_FINNISH:
        locale = new Locale("fi");
        break;
    }
    return locale;
  }
}
