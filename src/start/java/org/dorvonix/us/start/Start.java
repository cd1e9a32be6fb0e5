package org.dorvonix.us.start;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric on the device kind named by -Ddevice (phone, tablet
 * or tv), from its launcher activity, and takes the user's input from the file named by -Dinput,
 * a command a line:
 *
 *   tap ID_OR_TEXT       type ID TEXT       key KEY (DPAD_LEFT, ENTER, MENU…)
 *   back                 wait SECONDS       end (the playing stream reaches its end)
 *   boot                 (the device has started up: BOOT_COMPLETED is broadcast)
 *   rotate port|land     (the device turns)
 *   doubletap ID         slide ID FRACTION (a seek bar's thumb dragged there, 0 to 1)
 *
 * Lines starting with # are skipped. After the launch and after each command it prints what the
 * screen shows and saves it as target/start/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws IOException {
        Device device = new Device(System.getProperty("device", "phone"));
        device.launch();
        show(device, 0, "launch");
        String input = System.getProperty("input");
        List<String> lines = input == null ? Collections.<String>emptyList() : Files.readAllLines(Paths.get(input));
        int step = 0;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1].trim() : "";
            switch (words[0]) {
                case "tap":
                    device.tap(rest);
                    break;
                case "type":
                    String[] field = rest.split(" ", 2);
                    device.type(field[0], field.length > 1 ? field[1] : "");
                    break;
                case "doubletap":
                    device.doubleTap(rest);
                    break;
                case "slide":
                    String[] bar = rest.split(" ", 2);
                    device.slide(bar[0], Float.parseFloat(bar[1].trim()));
                    break;
                case "key":
                    device.key(rest);
                    break;
                case "back":
                    device.key("BACK");
                    break;
                case "wait":
                    device.waitFor(Duration.ofMillis((long) (Double.parseDouble(rest) * 1000)));
                    break;
                case "end":
                    device.completeStream();
                    break;
                case "rotate":
                    device.rotate(rest);
                    break;
                case "boot":
                    device.broadcast(new android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED));
                    break;
                default:
                    throw new IllegalArgumentException("no such command: " + line);
            }
            show(device, ++step, line);
        }
    }

    private static void show(Device device, int step, String command) throws IOException {
        File shot = new File(String.format("target/start/%02d.png", step));
        device.screenshot(shot);
        System.out.println("== " + step + ": " + command + "   (" + shot + ")");
        System.out.print(device.screen());
    }
}
