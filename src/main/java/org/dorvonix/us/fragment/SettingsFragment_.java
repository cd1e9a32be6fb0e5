package org.dorvonix.us.fragment;

/**
 * SettingsFragment declares nothing of its own to inject: the form, its clicks and the prefs are
 * bound by SettingsDialogFragment_, which it extends.
 */
public final class SettingsFragment_
    extends SettingsFragment
{

}
