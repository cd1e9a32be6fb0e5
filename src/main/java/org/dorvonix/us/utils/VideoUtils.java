/*
 * Sizes a VideoView inside a RelativeLayout according to a resize mode kept as a string in the
 * view's tag. switchVideoMode reads the tag, defaulting it to aspect fill, and hands the layout
 * parameters to one of three private helpers. Each helper rewrites the rules, size and margins,
 * then writes its own mode back into the tag, so a repeated call reapplies the same mode. To
 * change mode, a caller sets the tag to the wanted ResizeMode value first. Below API 17 rules are
 * cleared with addRule and 0, because removeRule exists only from that level.
 */
package org.dorvonix.us.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.VideoView;

/**
 * Utilities class to get specify video resize mode
 */
public class VideoUtils {

    public enum ResizeMode {
        ASPECT_FILL("aspectFill"),
        FIT_TO_SCREEN("fitToScreen"),
        CENTER_CROP("centerCrop");

        /**
         * This string is stored in the view tag and compared by switchVideoMode.
         */
        public String value;

        ResizeMode(String value) {
            this.value = value;
        }
    }

    /**
     * Apply the resize mode stored in the view tag (aspect fill if none is set).
     */
    public static void switchVideoMode(VideoView videoView) {
        if (videoView != null) {
            // The cast throws ClassCastException if the view's layout parameters are not
            // RelativeLayout ones. Null parameters skip the resize but still request a layout.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            if (lp != null) {
                if (videoView.getTag() == null)
                    videoView.setTag(ResizeMode.ASPECT_FILL.value);

                // A tag that matches none of the three values changes nothing.
                if (videoView.getTag().toString().equals(ResizeMode.FIT_TO_SCREEN.value)) {
                    fitToScreen(lp, videoView);
                } else if (videoView.getTag().toString().equals(ResizeMode.CENTER_CROP.value)) {
                    // Passing zeros makes centerCrop use the view's measured size as the video
                    // size.
                    centerCrop(lp, videoView, 0, 0);
                } else if (videoView.getTag().toString().equals(ResizeMode.ASPECT_FILL.value)) {
                    aspectFill(lp, videoView);
                }
            }
            videoView.requestLayout();
        }
    }

    /**
     * Fit video to full screen
     */
    private static void fitToScreen(RelativeLayout.LayoutParams lp, VideoView videoView) {
        // Pins all four edges to the parent and drops centering, so with zero margins the view
        // spans the parent exactly.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        } else {
            lp.removeRule(RelativeLayout.CENTER_VERTICAL);
            lp.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        lp.leftMargin = 0;
        lp.rightMargin = 0;

        videoView.setTag(ResizeMode.FIT_TO_SCREEN.value);
    }

    /**
     * Crop the video edges so that it fills the screen; falls back to aspect fill
     * when the scaled video would be smaller than the screen.
     */
    private static void centerCrop(RelativeLayout.LayoutParams lp, VideoView videoView, int videoHeight, int videoWidth) {

        // If the view is not yet measured, both sizes stay 0 and videoRatio becomes NaN. The
        // comparison is then false, the height works out to (int) NaN = 0, the margin is negative,
        // and the method falls back to aspect fill.
        if (videoHeight == 0 || videoWidth == 0) {
            videoHeight = videoView.getMeasuredHeight();
            videoWidth = videoView.getMeasuredWidth();
        }

        float videoRatio = (float) videoWidth / (float) videoHeight;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) videoView.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        float screenRatio = (float) screenWidth / (float) screenHeight;
        // Margins and rules that an earlier crop, in the other orientation, left are cleared.
        aspectFill(lp, videoView);

        Log.e("RESIZE", "screenRatio = " + screenRatio + ", videoRatio = " + videoRatio);
        // For example, a 1920x1080 screen (ratio 1.78) and a 1920x800 view (ratio 2.4) give height
        // 1080, width 2592 and margin 672, so 336 pixels are cut from each side.
        if (screenRatio < videoRatio) {
            // video is wider than the screen: match height, crop left and right
            lp.height = screenHeight;
            lp.width = (int) (screenHeight * videoRatio);

            int margin = lp.width - screenWidth;
            if (margin < 0) {
                aspectFill(lp, videoView);
                return;
            }
            // Unary minus binds before the division, so an odd margin of 673 gives -673 / 2 =
            // -336.
            lp.leftMargin = -margin / 2;

            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            } else {
                lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            // Left and right parent rules together would size the view to the parent's width, so
            // they are dropped and the view is centered instead.
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        } else {
            // video is not wider than the screen: match width, crop top and bottom
            lp.width = screenWidth;
            // For example, a 1920x1080 screen and a 1440x1080 view give height 1920 / 1440 * 1080
            // = 1440 and margin 360, and top and bottom margins of -180 trim the overflow evenly.
            lp.height = (int) ((float) screenWidth / videoWidth * videoHeight);

            int margin = lp.height - screenHeight;
            if (margin < 0) {
                aspectFill(lp, videoView);
                return;
            }

            lp.topMargin = -margin / 2;
            lp.bottomMargin = -margin / 2;

            // Top and bottom rules are dropped so that the computed height and the negative
            // margins are kept, and the view is centered vertically.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            } else {
                lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
        }

        // Reached only when the crop succeeds; each fallback leaves the aspect-fill tag that
        // aspectFill set.
        videoView.setTag(ResizeMode.CENTER_CROP.value);
    }


    /**
     * Default mode: clear alignment rules and margins and stretch video to match its parent
     */
    private static void aspectFill(RelativeLayout.LayoutParams lp, VideoView videoView) {
        // Clears every rule the other two modes can add, so switching from either mode leaves no
        // old alignment behind.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        } else {
            lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.removeRule(RelativeLayout.CENTER_VERTICAL);
            lp.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        lp.leftMargin = 0;
        lp.rightMargin = 0;

        videoView.setTag(ResizeMode.ASPECT_FILL.value);
    }
}
