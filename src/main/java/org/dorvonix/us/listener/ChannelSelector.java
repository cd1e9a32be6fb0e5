package org.dorvonix.us.listener;

/**
 * канал выбран и его надо открыть
 *
 */
public interface ChannelSelector {

    public void channelSelected();

    /**
     * Opens the archive of the channel at this position in the list.
     */
    public void channelArchiveSelected(int position);

}
