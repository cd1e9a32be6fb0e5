package org.dorvonix.us.listener;

/**
 * колбек для обновления времени
 *
 */
public interface TimeListener {

    // обновить время
    public void updateTime();

}
