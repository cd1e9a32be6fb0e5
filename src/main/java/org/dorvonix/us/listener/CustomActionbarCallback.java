package org.dorvonix.us.listener;

public interface CustomActionbarCallback {

    public void showSettingsDialog();

    /**
     * Shows or hides the back button and the settings button independently.
     */
    public void setButtonsVisibility(boolean backVisible, boolean settingsVisible);

}
