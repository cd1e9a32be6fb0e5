package org.dorvonix.us.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host device under Robolectric: a phone, a tablet or a TV that launches the app, runs its
 * main looper, follows the activities it starts, plays the streams its video views open, and
 * takes the user's taps, text, keys and waits. The start and the tests drive the app through it.
 */
public class Device {

    public static final Map<String, String> QUALIFIERS = Map.of(
            "phone", "w360dp-h640dp-port-xhdpi",
            "tablet", "w1280dp-h800dp-land-mdpi",
            "tv", "w960dp-h540dp-land-television-xhdpi");

    /** Every stream prepares at once and lasts an hour; an archive stream, its programme's length. */
    private static final int STREAM_MILLIS = 3600 * 1000;
    private static final Pattern ARCHIVE = Pattern.compile("archive=(\\d+)&archive_end=(\\d+)");

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private int mToastsShown;

    public Device(String kind) {
        String qualifiers = QUALIFIERS.get(kind);
        if (qualifiers == null) {
            throw new IllegalArgumentException("device kind is one of " + QUALIFIERS.keySet() + ": " + kind);
        }
        RuntimeEnvironment.setQualifiers(qualifiers);
        if (kind.equals("tv")) {
            shadowOf(mApp.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
        // The system settings hold the screen brightness and its mode, as a new device's do.
        Settings.System.putInt(mApp.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        Settings.System.putInt(mApp.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    /** Starts the manifest's launcher activity, as the device's launcher does. */
    public Activity launch() {
        start(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        settle();
        return current();
    }

    /** Delivers a broadcast as the system does, then follows what it starts. */
    public void broadcast(Intent intent) {
        mApp.sendBroadcast(intent);
        settle();
    }

    public Activity current() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).get();
    }

    /**
     * Runs the main looper until the app is quiet: no task due, no network answer arriving for a
     * while, every started activity followed and every opened stream prepared.
     */
    public void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int quiet = 0, round = 0; quiet < 8 && round < 400; round++) {
            looper.idle();
            boolean changed = followActivities() | playStreams();
            quiet = changed || !looper.isIdle() ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Lets the given time pass, on the looper's clock and on the wall clock alike, so that the
     * app's delayed messages and its background timers both come due.
     */
    public void waitFor(Duration time) {
        Duration step = Duration.ofMillis(100);
        for (Duration left = time; !left.isNegative() && !left.isZero(); left = left.minus(step)) {
            Duration now = left.compareTo(step) < 0 ? left : step;
            shadowOf(Looper.getMainLooper()).idleFor(now);
            followActivities();
            try {
                Thread.sleep(now.toMillis());
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        settle();
    }

    private boolean followActivities() {
        boolean changed = false;
        Intent next;
        while ((next = shadowOf(mApp).getNextStartedActivity()) != null) {
            start(next);
            changed = true;
        }
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mActivities.get(i);
            if (controller.get().isFinishing()) {
                mActivities.remove(i);
                if (i == mActivities.size() && i > 0) {
                    controller.pause();
                    mActivities.get(i - 1).restart().resume();
                }
                controller.stop().destroy();
                changed = true;
            }
        }
        return changed;
    }

    private void start(Intent intent) {
        if (intent.getComponent() == null) {
            System.out.println("(the system opens " + intent.getAction() + " " + intent.getData() + ")");
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity previous = current();
        if (previous != null) {
            mActivities.get(mActivities.size() - 1).pause();
        }
        mActivities.add(Robolectric.buildActivity(type, intent).setup());
        if (previous != null && !previous.isFinishing()) {
            mActivities.get(mActivities.size() - 2).stop();
        }
    }

    /**
     * A video view that was given a new stream gets a player prepared on it, as the platform's
     * media player would after buffering; it starts when the app has started the view.
     */
    private boolean playStreams() {
        boolean changed = false;
        for (View root : windows()) {
            for (VideoView view : find(root, VideoView.class)) {
                ShadowPlayerVideoView video = (ShadowPlayerVideoView) shadowOf(view);
                String uri = video.getVideoURIString();
                if (uri == null || video.player() != null || video.getOnPreparedListener() == null) {
                    continue;
                }
                Matcher archive = ARCHIVE.matcher(uri);
                long millis = archive.find()
                        ? (Long.parseLong(archive.group(2)) - Long.parseLong(archive.group(1))) * 1000 : STREAM_MILLIS;
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo((int) millis, 0));
                MediaPlayer player = new MediaPlayer();
                try {
                    player.setDataSource(uri);
                    player.prepare();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                video.prepared(player);
                video.getOnPreparedListener().onPrepared(player);
                if (view.isPlaying()) {
                    player.start();
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Turns the device to "port" or "land"; the current activity handles the change or is
     * recreated. A turn takes a moment, so a display's size cached before it (for 20 ms) is renewed.
     */
    public void rotate(String orientation) {
        RuntimeEnvironment.setQualifiers("+" + orientation);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        mActivities.get(mActivities.size() - 1).configurationChange();
        settle();
    }

    /** Ends the stream playing on the screen, as the platform's player does at its end. */
    public void completeStream() {
        for (View root : windows()) {
            for (VideoView view : find(root, VideoView.class)) {
                MediaPlayer player = ((ShadowPlayerVideoView) shadowOf(view)).player();
                if (player != null && shadowOf(view).getOnCompletionListener() != null) {
                    shadowOf(view).getOnCompletionListener().onCompletion(player);
                }
            }
        }
        settle();
    }

    /**
     * The windows on the screen, the top one last: the current activity, then its dialogs (a
     * dialog shown while the activity starts is added to the window manager before it).
     */
    public List<View> windows() {
        List<View> windows = new ArrayList<>();
        List<View> activities = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : mActivities) {
            activities.add(controller.get().getWindow().getDecorView());
        }
        if (current() != null && current().getWindow().getDecorView().isShown()) {
            windows.add(current().getWindow().getDecorView());
        }
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown() && !activities.contains(root)) {
                windows.add(root);
            }
        }
        return windows;
    }

    /** A shown view by its id name (the app's or the platform's) or else by its text, top window first. */
    public View view(String nameOrText) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = byId(windows.get(i), nameOrText);
            if (view == null) {
                view = byText(windows.get(i), nameOrText);
            }
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("nothing on the screen is called " + nameOrText);
    }

    private View byId(View root, String name) {
        for (String pkg : new String[] {mApp.getPackageName(), "android"}) {
            int id = mApp.getResources().getIdentifier(name, "id", pkg);
            View view = id == 0 ? null : root.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    private View byText(View root, String text) {
        View partly = null;
        for (TextView view : find(root, TextView.class)) {
            String shown = view.getText().toString().trim();
            if (shown.equals(text)) {
                return view;
            }
            if (partly == null && !text.isEmpty() && shown.contains(text)) {
                partly = view;
            }
        }
        return partly;
    }

    /** A tap: a list row is clicked through its list, anything else through its clickable self or parent. */
    public void tap(String nameOrText) {
        View view = view(nameOrText);
        touchMode(view, true);
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            ViewParent parent = child.getParent();
            if (parent instanceof AdapterView && !child.isClickable()) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            if (child.isClickable()) {
                child.performClick();
                settle();
                return;
            }
        }
        view.performClick();
        settle();
    }

    public void type(String name, String text) {
        EditText field = (EditText) view(name);
        field.requestFocus();
        field.setText(text);
        settle();
    }

    /** Two taps in quick succession on the view, as the platform's gesture detector sees them. */
    public void doubleTap(String name) {
        View view = view(name);
        touchMode(view, true);
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * A touch and drag on a seek bar to the given fraction of its track, from 0 to 1; an upright
     * slider (taller than wide) counts from its bottom.
     */
    public void slide(String name, float fraction) {
        View bar = view(name);
        touchMode(bar, true);
        boolean upright = bar.getHeight() > bar.getWidth();
        int length = (upright ? bar.getHeight() : bar.getWidth()) - bar.getPaddingLeft() - bar.getPaddingRight();
        float along = bar.getPaddingLeft() + length * fraction;
        float x = upright ? bar.getWidth() / 2f : along;
        float y = upright ? bar.getHeight() - along : bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** A key of the keyboard or the remote (DPAD_LEFT, ENTER, BACK…) pressed on the top window. */
    public void key(String key) {
        int code = KeyEvent.keyCodeFromString(key.startsWith("KEYCODE_") ? key : "KEYCODE_" + key);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            throw new IllegalArgumentException("no such key: " + key);
        }
        List<View> windows = windows();
        View top = windows.get(windows.size() - 1);
        touchMode(top, false);
        boolean handled = top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // An arrow nobody handled moves the focus, as the platform's view root does.
        int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
        if (!handled && direction != 0) {
            View focused = top.findFocus();
            View next = focused == null ? null : focused.focusSearch(direction);
            if (focused == null) {
                top.restoreDefaultFocus();
            } else if (next != null) {
                next.requestFocus(direction);
            }
        }
        settle();
    }

    /** A finger puts the window into touch mode and a key takes it out, as the platform's input does. */
    private static void touchMode(View view, boolean inTouchMode) {
        ReflectionHelpers.callInstanceMethod(view.getViewRootImpl(), "ensureTouchMode",
                ReflectionHelpers.ClassParameter.from(boolean.class, inTouchMode));
    }

    /** What the screen shows, a line a view: texts, [buttons], fields, images, bars and videos. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = current();
        out.append(activity == null ? "(no activity: the app is closed)\n" : "-- " + activity.getClass().getSimpleName() + "\n");
        for (View root : windows()) {
            if (activity == null || root != activity.getWindow().getDecorView()) {
                out.append("-- window\n");
            }
            describe(root, out);
        }
        if (ShadowToast.shownToastCount() > mToastsShown) {
            mToastsShown = ShadowToast.shownToastCount();
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? mApp.getResources().getResourceEntryName(view.getId()) : "";
        String line = null;
        if (view instanceof EditText) {
            line = name + ": [" + ((EditText) view).getText() + "]";
        } else if (view instanceof CompoundButton) {
            line = "[" + ((TextView) view).getText() + (((CompoundButton) view).isChecked() ? " on" : " off") + "]";
        } else if (view instanceof android.widget.Button) {
            line = "[" + ((TextView) view).getText() + "]";
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line = ((TextView) view).getText().toString().replace('\n', ' ');
        } else if (view instanceof ImageView && view.isClickable() && !name.isEmpty()) {
            line = "<" + name + ">";
        } else if (view instanceof ProgressBar && !name.isEmpty() && !((ProgressBar) view).isIndeterminate()) {
            line = name + ": " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
        } else if (view instanceof VideoView) {
            // The app keeps a video's resize mode in its tag.
            line = "(video " + shadowOf((VideoView) view).getVideoURIString()
                    + (view.getTag() instanceof String ? ", " + view.getTag() : "")
                    + (((VideoView) view).isPlaying() ? ", playing)" : ")");
        }
        if (line != null) {
            out.append("  ").append(view.isFocused() ? "> " : "").append(line)
                    .append(view.isSelected() ? " (selected)" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the windows as the screen shows them into a PNG file. */
    public void screenshot(File file) throws IOException {
        List<View> windows = windows();
        if (windows.isEmpty()) {
            return;
        }
        View screen = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View window : windows) {
            int save = canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restoreToCount(save);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
