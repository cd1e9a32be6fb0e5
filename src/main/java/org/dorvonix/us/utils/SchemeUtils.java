/*
 * Maps a color-scheme number to a color value read from the app's color resources.
 */
package org.dorvonix.us.utils;

import android.content.Context;

import org.dorvonix.us.R;

public class SchemeUtils {

    /**
     * The color is looked up through the given context's resources on every call; nothing is
     * cached.
     */
    public static int getColorForScheme(Context context, int scheme) {
        int color;

        // Schemes 1 to 7 each have their own color, listed out of order. Any other value,
        // including 0 and negatives, falls back to green_text_color.
        switch (scheme) {
            case 3:
                color = context.getResources().getColor(R.color.redColor);
                break;
            case 1:
                color = context.getResources().getColor(R.color.cherryColor);
                break;
            case 2:
                color = context.getResources().getColor(R.color.blueColor);
                break;
            case 4:
                color = context.getResources().getColor(R.color.yellowColor);
                break;
            case 5:
                color = context.getResources().getColor(R.color.orangeColor);
                break;
            case 6:
                color = context.getResources().getColor(R.color.purpleColor);
                break;
            case 7:
                color = context.getResources().getColor(R.color.paleRedColor);
                break;
            default:
                color = context.getResources().getColor(R.color.green_text_color);
                break;
        }

        return color;
    }
}
