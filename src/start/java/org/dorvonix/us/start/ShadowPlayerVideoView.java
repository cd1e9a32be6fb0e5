package org.dorvonix.us.start;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Robolectric's video view with the platform's idea of playing: only once the device's player
 * has prepared its stream (Device.playStreams) and the view was started. Registered for the start
 * and the tests in robolectric.properties.
 */
@Implements(VideoView.class)
public class ShadowPlayerVideoView extends ShadowVideoView {

    /** The player prepared on the view's stream; a new stream has none until it is prepared. */
    private MediaPlayer mPlayer;

    @Implementation
    @Override
    protected void setVideoURI(Uri uri) {
        mPlayer = null;
        super.setVideoURI(uri);
    }

    @Implementation
    @Override
    protected boolean isPlaying() {
        return mPlayer != null && super.isPlaying();
    }

    MediaPlayer player() {
        return mPlayer;
    }

    void prepared(MediaPlayer player) {
        mPlayer = player;
    }
}
