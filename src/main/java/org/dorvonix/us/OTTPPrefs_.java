/*
 * Gives typed access to the private "OTTPPrefs" preferences file. Each reader method builds a
 * field object for one key with its default, and the nested editor exposes setters for the same
 * keys without defaults. Reads go through an OTTPPrefs_ instance, which OTTPApp_ creates in its
 * onCreate. Writes go through the editor returned by edit(). Key strings and defaults match the
 * declarations in OTTPPrefs, so a key changed in one place must change in the interface, the
 * readers and the editor alike.
 */
package org.dorvonix.us;

import android.content.Context;
import android.content.SharedPreferences;

import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.EditorHelper;
import com.googlecode.androidannotations.api.sharedpreferences.IntPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.IntPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import com.googlecode.androidannotations.api.sharedpreferences.StringPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.StringPrefField;

public final class OTTPPrefs_ extends SharedPreferencesHelper {
	
	/**
	 * Opens the file in private mode; it is distinct from the "OTTPlayerApp" file that OTTPApp
	 * uses for per-channel modes.
	 */
	public OTTPPrefs_(Context context) {
		super(context.getSharedPreferences("OTTPPrefs", Context.MODE_PRIVATE));
	}

    /**
     * Each call creates a new editor over the same preferences object.
     */
    public OTTPPrefsEditor_ edit() {
        return new OTTPPrefsEditor_(getSharedPreferences());
    }
    
    /**
     * Every accessor call builds a fresh field object; the default applies only while the key is
     * absent from the file.
     */
    public BooleanPrefField firstRun() {
        return booleanField("firstRun", true);
    }

    public StringPrefField playlistUrl() {
        return stringField("playlistUrl", "");
    }

    public StringPrefField key() {
        return stringField("key", "");
    }

    public StringPrefField urlEpg() {
        return stringField("urlEpg", "");
    }

    public StringPrefField urlLogo() {
        return stringField("urlLogo", "");
    }

    /**
     * A stored flag with default false, separate from the device probe OTTPApp.isTv.
     */
    public BooleanPrefField isTv() {
        return booleanField("isTv", false);
    }

    public BooleanPrefField isAsked() {
        return booleanField("isAsked", false);
    }

    public StringPrefField lastChannel() {
        return stringField("lastChannel", "");
    }

    public StringPrefField lastCategory() {
        return stringField("lastCategory", "");
    }

    public IntPrefField tvTutorialStep() {
        return intField("tvTutorialStep", 0);
    }

    /**
     * Read by OTTPApp.getModeForChannel as the fallback for channels with no mode of their own.
     */
    public StringPrefField resizeMode() {
        return stringField("resizeMode", "aspectFill");
    }

    /**
     * The only non-zero numeric default; the other integer settings start at 0.
     */
    public IntPrefField nexusVolume() {
        return intField("nexusVolume", 50);
    }

    public BooleanPrefField clockEnabled() {
        return booleanField("clockEnabled", false);
    }

    public IntPrefField scheme() {
        return intField("scheme", 0);
    }

    public IntPrefField listMode() {
        return intField("listMode", 0);
    }

    public IntPrefField fontMode() {
        return intField("fontMode", 0);
    }

    public BooleanPrefField parentalEnabled() {
        return booleanField("parentalEnabled", false);
    }

    public StringPrefField parentalPassword() {
        return stringField("parentalPassword", "");
    }

    public BooleanPrefField autostart() {
        return booleanField("autostart", false);
    }

    public BooleanPrefField termsAccepted() {
        return booleanField("termsAccepted", false);
    }


    /**
     * Editor setters return the editor type itself through the generic parameter, so calls can be
     * chained.
     */
    public static final class OTTPPrefsEditor_ extends EditorHelper<OTTPPrefsEditor_> {
        /**
         * Package-private, so code outside this package obtains editors only through edit().
         */
        OTTPPrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        /**
         * These key strings must equal the ones read above; a mismatch stores a value the readers
         * never see.
         */
        public BooleanPrefEditorField<OTTPPrefsEditor_> firstRun() {
            return booleanField("firstRun");
        }

        public StringPrefEditorField<OTTPPrefsEditor_> playlistUrl() {
            return stringField("playlistUrl");
        }

        public StringPrefEditorField<OTTPPrefsEditor_> key() {
            return stringField("key");
        }

        public StringPrefEditorField<OTTPPrefsEditor_> urlEpg() {
            return stringField("urlEpg");
        }

        public StringPrefEditorField<OTTPPrefsEditor_> urlLogo() {
            return stringField("urlLogo");
        }

        public BooleanPrefEditorField<OTTPPrefsEditor_> isTv() {
            return booleanField("isTv");
        }

        public BooleanPrefEditorField<OTTPPrefsEditor_> isAsked() {
            return booleanField("isAsked");
        }

        public StringPrefEditorField<OTTPPrefsEditor_> lastChannel() {
            return stringField("lastChannel");
        }

        public StringPrefEditorField<OTTPPrefsEditor_> lastCategory() {
            return stringField("lastCategory");
        }

        public IntPrefEditorField<OTTPPrefsEditor_> tvTutorialStep() {
            return intField("tvTutorialStep");
        }

        public StringPrefEditorField<OTTPPrefsEditor_> resizeMode() {
            return stringField("resizeMode");
        }

        public IntPrefEditorField<OTTPPrefsEditor_> nexusVolume() {
            return intField("nexusVolume");
        }

        public BooleanPrefEditorField<OTTPPrefsEditor_> clockEnabled() {
            return booleanField("clockEnabled");
        }

        public IntPrefEditorField<OTTPPrefsEditor_> scheme() {
            return intField("scheme");
        }

        public IntPrefEditorField<OTTPPrefsEditor_> listMode() {
            return intField("listMode");
        }

        public IntPrefEditorField<OTTPPrefsEditor_> fontMode() {
            return intField("fontMode");
        }

        public BooleanPrefEditorField<OTTPPrefsEditor_> parentalEnabled() {
            return booleanField("parentalEnabled");
        }

        public StringPrefEditorField<OTTPPrefsEditor_> parentalPassword() {
            return stringField("parentalPassword");
        }

        public BooleanPrefEditorField<OTTPPrefsEditor_> autostart() {
            return booleanField("autostart");
        }

        public BooleanPrefEditorField<OTTPPrefsEditor_> termsAccepted() {
            return booleanField("termsAccepted");
        }

    }
    
}
