package org.dorvonix.us.listener;

/**
 * колбек для диалога настроек
 *
 */
public interface SettingsDialogCaller {

    // закрыть помощь
    public void helpClosed();

    // закрыт настроечный диалог
    public void dialogClosed();

}
