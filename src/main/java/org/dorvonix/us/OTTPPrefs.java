/*
 * Declares the app's persisted settings as annotated methods, each giving a key name and its
 * default value; OTTPPrefs_ repeats these keys and defaults as typed field accessors.
 */
package org.dorvonix.us;

import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultInt;
import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultString;
import com.googlecode.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * The matching helper OTTPPrefs_ opens one private file named "OTTPPrefs" for the whole app.
 */
@SharedPref(value=SharedPref.Scope.UNIQUE)
public interface OTTPPrefs {
    @DefaultBoolean(true)
    boolean firstRun();

    @DefaultString("")
    String playlistUrl();

    @DefaultString("")
    String key();

    @DefaultString("")
    String urlEpg();

    @DefaultString("")
    String urlLogo();

    @DefaultBoolean(false)
    boolean isTv();

    @DefaultBoolean(false)
    boolean isAsked();

    @DefaultString("")
    String lastChannel();

    @DefaultString("")
    String lastCategory();

    @DefaultInt(0)
    int tvTutorialStep();

    /**
     * OTTPApp.getModeForChannel falls back to this value for channels with no saved mode.
     */
    @DefaultString("aspectFill")
    String resizeMode();

    @DefaultInt(50)
    int nexusVolume();

    @DefaultBoolean(false)
    boolean clockEnabled();

    @DefaultInt(0)
    int scheme();

    @DefaultInt(0)
    int listMode();

    @DefaultInt(0)
    int fontMode();

    @DefaultBoolean(false)
    boolean parentalEnabled();

    @DefaultString("")
    String parentalPassword();

    @DefaultBoolean(false)
    boolean autostart();

    @DefaultBoolean(false)
    boolean termsAccepted();

}
