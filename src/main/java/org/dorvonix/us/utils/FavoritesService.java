/*
 * Keeps a favorite flag per channel in a private SharedPreferences file named "favorites", through
 * one lazily created shared instance. Callers read the flag with isFavorite and flip it with
 * switchFavorite; the add and remove helpers run only from that toggle.
 */
package org.dorvonix.us.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.dorvonix.us.OTTPApp;
import org.dorvonix.us.model.Channel;

/**
 * Favorite channels manager
 */
public class FavoritesService {

    /**
     * Keys are this prefix plus the channel's tvg id, so channels with the same tvg id share one
     * flag, and a null id gives the key "fav_null".
     */
    private static final String PREFIX = "fav_";
    private static FavoritesService mInstance;
    // this one should use favorites storage only
    private SharedPreferences mFavoritesStorage;

    private FavoritesService() {
        mFavoritesStorage =
                OTTPApp.get().getSharedPreferences("favorites",
                        Context.MODE_PRIVATE);
    }

    public static FavoritesService getInstance() {
        if (mInstance == null) {
            mInstance = new FavoritesService();
        }
        return mInstance;
    }

    /**
     * Returns the new state: true means the channel has just become a favorite.
     */
    public boolean switchFavorite(Channel channel) {
        boolean favorite;
        if (isFavorite(channel)) {
            removeFavorite(channel);
            favorite = false;
        } else {
            addFavorite(channel);
            favorite = true;
        }

        return favorite;
    }

    private void addFavorite(Channel channel) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an isFavorite call made right after already sees the change.
        mFavoritesStorage.edit().putBoolean(PREFIX + channel.getTvgId(), true)
                .apply();
    }

    private void removeFavorite(Channel channel) {
        mFavoritesStorage.edit().remove(PREFIX + channel.getTvgId()).apply();
    }

    public boolean isFavorite(Channel channel) {
        return mFavoritesStorage.contains(PREFIX + channel.getTvgId()) &&
                mFavoritesStorage.getBoolean(PREFIX + channel.getTvgId(),
                        false);
    }

}
