package org.dorvonix.us.activity;

/**
 * The class the manifest launches. StartActivity has no layout, prefs or saved state, so there is
 * nothing to inject here.
 */
public final class StartActivity_
    extends StartActivity
{

}
