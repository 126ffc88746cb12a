/*
 * Holds one global text source. Each new subclass instance, and each registerHandler call,
 * replaces the static instance used for string lookups.
 */
package com.telradex.common.model;

public abstract class LanguageHandler {

    public LanguageHandler() {
        instance = this;
    }

    public static LanguageHandler instance = null;

    public static void registerHandler(LanguageHandler instance) {
        LanguageHandler.instance = instance;
    }

    public abstract String getString(String key);
    public abstract String getString(String key, String ... opts);

}
