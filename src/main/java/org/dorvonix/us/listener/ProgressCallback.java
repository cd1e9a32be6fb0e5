package org.dorvonix.us.listener;

/**
 * колбек для состояний загрузки
 *
 */
public interface ProgressCallback {

    /**
     * true while loading is in progress, false when it has finished.
     */
    public void setBusy(boolean isBusy);

}
