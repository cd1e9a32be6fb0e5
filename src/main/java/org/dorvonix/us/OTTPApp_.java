/*
 * Subclass of OTTPApp that assigns mPrefs before running the parent's onCreate.
 */
package org.dorvonix.us;

public final class OTTPApp_
    extends OTTPApp
{


    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    private void init_() {
        mPrefs = new OTTPPrefs_(this);
    }

}
