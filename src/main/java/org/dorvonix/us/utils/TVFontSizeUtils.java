/*
 * Derives TV layout sizes and font sizes in pixels from one base value, the channel row height.
 * That height is the screen height minus the top and bottom panel heights, divided by a factor
 * chosen by font mode. Screen size, panel heights and preferences are captured once, when the
 * shared instance is built from the application context. Font sizes and durationWidth follow the
 * stored font mode, while panel, button, margin, progress, pin, logo and clock sizes always use
 * mode 0, so they stay fixed when the user changes the font size.
 */
package org.dorvonix.us.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;

/**
 * Set of font sizes for TV-specific
 */
public final class TVFontSizeUtils {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static TVFontSizeUtils mInstance;

    private Context mContext;

    private OTTPPrefs_ mPrefs;

    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * Taken from the tv_top_panel_height and tv_bottom_panel_height dimensions and subtracted from
     * the screen height before each row-height division.
     */
    private int mTopPanelHeight, mBottomPanelHeight;

    private TVFontSizeUtils(Context context) {
        mContext = context;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // The display size is read only here, so a rotation or resize afterwards leaves the cached
        // width and height unchanged.
        display.getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;

        mTopPanelHeight = mContext.getResources().getDimensionPixelSize(R.dimen.tv_top_panel_height);
        mBottomPanelHeight = mContext.getResources().getDimensionPixelSize(R.dimen.tv_bottom_panel_height);

        mPrefs = OTTPApp_.get().getPrefs();
    }

    public static TVFontSizeUtils getInstance() {
        if (mInstance == null)
            mInstance = new TVFontSizeUtils(OTTPApp_.get().getApplicationContext());
        return mInstance;
    }

    public int topPanelHeight() {
        // For example, with a screen height of 1080 and panels of 100 and 80 pixels, the mode-0
        // row is (int)(900 / 15.6) = 57, so this returns (int)(142.5) = 142.
        return (int) (adjustedChannelRowHeight(0) * 2.5f);
    }

    public int videoPanelHeight() {
        return (int) (adjustedChannelRowHeight(0) * 3.4f);
    }

    public int buttonHeight() {
        return (int) (adjustedChannelRowHeight(0) * .8f);
    }

    public float buttonRadius() {
        return adjustedChannelRowHeight(0) * .1f;
    }

    public int baseMargin() {
        return (int) (adjustedChannelRowHeight(0) * .2f);
    }

    public int doubleMargin() {
        return (int) (adjustedChannelRowHeight(0) * .4f);
    }

    public int progressWidth() {
        // List mode 0 gives the full row height; any other list mode gives 80 percent of it.
        return mPrefs.listMode().get() == 0 ?
                adjustedChannelRowHeight(0) :
                (int) (adjustedChannelRowHeight(0) * .8f);
    }

    public int durationWidth() {
        // Unlike the sizes around it, this follows the current font mode, so it grows with the
        // font setting.
        return (int) (adjustedChannelRowHeight() * 2.4f);
    }

    public int pinFontSize() {
        return (int) (adjustedChannelRowHeight(0) * 1.5f);
    }

    public int mediumFontSize() {
        return mediumFontSize(mPrefs.fontMode().get());
    }

    public int baseFontSize() {
        return baseFontSize(mPrefs.fontMode().get());
    }

    /**
     * Modes 0 to 2 scale the row height of the same mode by a shrinking factor, but the row grows
     * faster, so larger modes still give bigger text. With 900 pixels between the panels, mode 0
     * gives 57 * .66 = 37, and mode 2 gives (int)(900 / 10.2) = 88, then 88 * .55 = 48. Any other
     * mode returns the fixed tv_font_size_level_3 dimension.
     */
    public int baseFontSize(int mode) {
        int baseFontSize;
        switch (mode) {
            case 0:
                baseFontSize = (int) (adjustedChannelRowHeight(mode) * .66f);
                break;
            case 1:
                baseFontSize = (int) (adjustedChannelRowHeight(mode) * .6f);
                break;
            case 2:
                baseFontSize = (int) (adjustedChannelRowHeight(mode) * .55f);
                break;
            default:
                baseFontSize = mContext.getResources().getDimensionPixelSize(R.dimen.tv_font_size_level_3);
                break;
        }

        return baseFontSize;
    }

    /**
     * Follows the same scheme as baseFontSize, with smaller factors and tv_font_size_level_4 for
     * unknown modes.
     */
    public int mediumFontSize(int mode) {
        int mediumFontSize;
        switch (mode) {
            case 0:
                mediumFontSize = (int) (adjustedChannelRowHeight(mode) * .58f);
                break;
            case 1:
                mediumFontSize = (int) (adjustedChannelRowHeight(mode) * .53f);
                break;
            case 2:
                mediumFontSize = (int) (adjustedChannelRowHeight(mode) * .48f);
                break;
            default:
                mediumFontSize = mContext.getResources().getDimensionPixelSize(R.dimen.tv_font_size_level_4);
                break;
        }

        return mediumFontSize;
    }

    /**
     * For unknown modes this falls back to tv_font_size_level_5, the same dimension tinyFontSize
     * uses, so the two sizes match outside modes 0 to 2.
     */
    public int smallFontSize(int mode) {
        int smallFontSize;
        switch (mode) {
            case 0:
                smallFontSize = (int) (adjustedChannelRowHeight(mode) * .5f);
                break;
            case 1:
                smallFontSize = (int) (adjustedChannelRowHeight(mode) * .45f);
                break;
            case 2:
                smallFontSize = (int) (adjustedChannelRowHeight(mode) * .4f);
                break;
            default:
                smallFontSize = mContext.getResources().getDimensionPixelSize(R.dimen.tv_font_size_level_5);
                break;
        }

        return smallFontSize;
    }

    public int tinyFontSize() {
        return tinyFontSize(mPrefs.fontMode().get());
    }

    public int tinyFontSize(int mode) {
        int tinyFontSize;
        switch (mode) {
            case 0:
                tinyFontSize = (int) (adjustedChannelRowHeight(mode) * .4f);
                break;
            case 1:
                tinyFontSize = (int) (adjustedChannelRowHeight(mode) * .35f);
                break;
            case 2:
                tinyFontSize = (int) (adjustedChannelRowHeight(mode) * .3f);
                break;
            default:
                tinyFontSize = mContext.getResources().getDimensionPixelSize(R.dimen.tv_font_size_level_5);
                break;
        }

        return tinyFontSize;
    }

    public int smallFontSize() {
        return smallFontSize(mPrefs.fontMode().get());
    }

    /**
     * Uses the same divisors as adjustedChannelRowHeight, so category and channel rows are equal
     * in modes 0 to 2. They differ only in the fixed dimension used for other modes.
     */
    public int adjustedCategoryRowHeight() {
        int mode = mPrefs.fontMode().get();
        int rowHeight;
        switch (mode) {
            case 0:
                rowHeight = (int) (((mScreenHeight - mTopPanelHeight - mBottomPanelHeight) / 15.6f));
                break;
            case 1:
                rowHeight = (int) (((mScreenHeight - mTopPanelHeight - mBottomPanelHeight) / 12.4f));
                break;
            case 2:
                rowHeight = (int) (((mScreenHeight - mTopPanelHeight - mBottomPanelHeight) / 10.2f));
                break;
            default:
                rowHeight = mContext.getResources().getDimensionPixelSize(R.dimen.tv_category_height_unknown);
                break;
        }

        return rowHeight;
    }

    public int adjustedChannelRowHeight() {
        return adjustedChannelRowHeight(mPrefs.fontMode().get());
    }

    /**
     * Each divisor is the number of rows that fill the space between the panels, so a higher mode
     * fits fewer, taller rows. The integer sizes are divided as floats and the result is
     * truncated.
     */
    public int adjustedChannelRowHeight(int mode) {
        int rowHeight;
        switch (mode) {
            case 0:
                rowHeight = (int) (((mScreenHeight - mTopPanelHeight - mBottomPanelHeight) / 15.6f));
                break;
            case 1:
                rowHeight = (int) (((mScreenHeight - mTopPanelHeight - mBottomPanelHeight) / 12.4f));
                break;
            case 2:
                rowHeight = (int) (((mScreenHeight - mTopPanelHeight - mBottomPanelHeight) / 10.2f));
                break;
            default:
                rowHeight = mContext.getResources().getDimensionPixelSize(R.dimen.tv_channel_height_unknown);
                break;
        }

        return rowHeight;
    }

    /**
     * Makes the logo one row tall and 3.5 rows wide, set in 0.8 rows from the top and left. The
     * width is multiplied before the integer division, so a row of 57 gives 7980 / 40 = 199. Only
     * FrameLayout and RelativeLayout parameters are changed, in place, so the new size shows at
     * the view's next layout pass.
     */
    public void adjustAppLogoSize(View logoImageView) {
        if (logoImageView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) logoImageView.getLayoutParams()).topMargin =
                    (int) (adjustedChannelRowHeight(0) * 0.8f);
            ((FrameLayout.LayoutParams) logoImageView.getLayoutParams()).leftMargin =
                    (int) (adjustedChannelRowHeight(0) * 0.8f);
            ((FrameLayout.LayoutParams) logoImageView.getLayoutParams()).height =
                    adjustedChannelRowHeight(0);
            ((FrameLayout.LayoutParams) logoImageView.getLayoutParams()).width =
                    adjustedChannelRowHeight(0) * 140 / 40;
        } else if (logoImageView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) logoImageView.getLayoutParams()).topMargin =
                    (int) (adjustedChannelRowHeight(0) * 0.8f);
            ((RelativeLayout.LayoutParams) logoImageView.getLayoutParams()).leftMargin =
                    (int) (adjustedChannelRowHeight(0) * 0.8f);
            ((RelativeLayout.LayoutParams) logoImageView.getLayoutParams()).height =
                    adjustedChannelRowHeight(0);
            ((RelativeLayout.LayoutParams) logoImageView.getLayoutParams()).width =
                    adjustedChannelRowHeight(0) * 140 / 40;
        }
    }

    /**
     * Offsets the clock 0.6 rows from the top and 0.8 rows from the right. Like the logo, only
     * FrameLayout or RelativeLayout parameters are edited, and no size is set.
     */
    public void adjustClockSize(View clockGroup) {
        if (clockGroup.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) clockGroup.getLayoutParams()).topMargin =
                    (int) (adjustedChannelRowHeight(0) * 0.6f);
            ((FrameLayout.LayoutParams) clockGroup.getLayoutParams()).rightMargin =
                    (int) (adjustedChannelRowHeight(0) * 0.8f);
        } else if (clockGroup.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) clockGroup.getLayoutParams()).topMargin =
                    (int) (adjustedChannelRowHeight(0) * 0.6f);
            ((RelativeLayout.LayoutParams) clockGroup.getLayoutParams()).rightMargin =
                    (int) (adjustedChannelRowHeight(0) * 0.8f);
        }
    }
}
