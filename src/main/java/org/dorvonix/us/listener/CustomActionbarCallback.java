package org.dorvonix.us.listener;

public interface CustomActionbarCallback {

    public void showSettingsDialog();

    /**
     * Shows or hides the settings button and the EPG button independently.
     */
    public void setButtonsVisibility(boolean settingsVisible, boolean epgVisible);

}
