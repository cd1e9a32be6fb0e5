package org.dorvonix.us.listener;

import org.dorvonix.us.model.Channel;

/**
 * колбек для слушателя выбора канала
 *
 */
public interface ChannelSelectorCallback {

    // открыть канал
    public void open(Channel channel);

    // выбран канал
    public void selected(Channel channel, boolean isArchive);

}
