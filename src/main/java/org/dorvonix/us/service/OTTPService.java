package org.dorvonix.us.service;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * OTTP server REST API definition
 */
@SuppressWarnings("unused")
public interface OTTPService {
    /**
     * Returns pin to get an access to playlist
     * @param callback response callback
     */
    @GET(value = "/playlist/")
    void getPin(Callback<String> callback);

    /**
     * Get playlist-file by its path
     * @param path playlist-file path on the playlist's host
     * @param callback response callback
     */
    @GET(value = "/{path}")
    void getPlaylist(@Path(value = "path", encode = false) String path, Callback<String> callback);

    /**
     * Returns archive for channel
     * @param archiveKey identifies archive
     * @param callback callback
     */
    @GET(value = "/{path}")
    void getArchive(@Path(value = "path", encode = false) String archiveKey, Callback<String> callback);

    /**
     * Refresh pin code expiration
     * @param code pin code
     */
    @GET(value = "/playlist/")
    void refreshPin(@Query(value = "code") String code, Callback<String> callback);

    /**
     * Current programs for all channels
     * @param callback callback
     */

    @GET(value= "/channel_now")
    void getChannelNow(Callback<String> callback);
}
