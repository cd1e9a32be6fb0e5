package org.dorvonix.us.listener;

/**
 * канал выбран и его надо открыть
 *
 */
public interface ChannelSelector {

    public void channelSelected();

    /**
     * Opens the archive. msgId identifies the entry chosen for playback.
     */
    public void channelArchiveSelected(int msgId);

}
