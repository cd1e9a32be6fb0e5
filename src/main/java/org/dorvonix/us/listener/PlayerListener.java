package org.dorvonix.us.listener;

/**
 * callback для плеера
 *
 */
public interface PlayerListener {

}
