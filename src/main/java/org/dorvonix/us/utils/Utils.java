package org.dorvonix.us.utils;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.dorvonix.us.IncorrectPlaylistFormatException;
import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.model.Channel;
import org.dorvonix.us.model.ChannelGroup;

public class Utils {

    /**
     * A playlist address: an optional http or https scheme, a host name with a top-level domain
     * or an IPv4 address, an optional port and an optional path.
     */
    public static final Pattern WEB_URL = Pattern.compile(
            "(https?://)?"
            + "(([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,63}"
            + "|((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d))"
            + "(:\\d{1,5})?"
            + "(/\\S*)?");

    /**
     * Seconds as H:MM:SS, for example 3725 gives "1:02:05".
     */
    public static String timeFormattedWithSeconds(long seconds) {
        return String.format(Locale.ENGLISH, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * The time left as H:MM; a programme that has ended has 0:00 left.
     */
    public static String getElapsed(long secondsLeft) {
        return hoursAndMinutes(Math.max(0, secondsLeft));
    }

    /**
     * The time watched out of the programme's length, for example "0:25 / 1:30".
     */
    public static String getTimeProgress(long secondsPassed, long duration) {
        return hoursAndMinutes(Math.min(Math.max(0, secondsPassed), duration)) + " / " + hoursAndMinutes(duration);
    }

    private static String hoursAndMinutes(long seconds) {
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 3600, (seconds % 3600) / 60);
    }

    /**
     * Parses an extended M3U playlist into groups, as the phone's channel list does: line 0 must
     * carry url-epg (stored with url-logo into the prefs), and each later pair of lines is a
     * channel header followed by its stream URL. Attribute values start two characters after the
     * attribute name, past the '=' and the opening quote. Channels are appended to the group of
     * their group-title, and new groups keep first-seen order. tvg-adult marks a channel that
     * asks for the parental password.
     */
    public static void parsePlaylist(String[] lines, OTTPPrefs_ prefs, List<ChannelGroup> items)
            throws IncorrectPlaylistFormatException {
        String ext = lines[0];

        int startIndex = ext.indexOf("url-epg");
        if (startIndex <= 0) {
            throw new IncorrectPlaylistFormatException();
        }
        int endIndex = ext.indexOf("\"", startIndex + "url-epg".length() + 2);
        prefs.urlEpg().put(ext.substring(startIndex + "url-epg".length() + 2, endIndex));

        startIndex = ext.indexOf("url-logo");
        if (startIndex > 0) {
            endIndex = ext.indexOf("\"", startIndex + "url-logo".length() + 2);
            prefs.urlLogo().put(ext.substring(startIndex + "url-logo".length() + 2, endIndex));
        }

        for (int i = 1; i + 1 < lines.length; i += 2) {
            ext = lines[i];
            Channel channel = new Channel();

            startIndex = ext.indexOf("tvg-id");
            if (startIndex <= 0) {
                throw new IncorrectPlaylistFormatException();
            }
            channel.setTvgId(attribute(ext, "tvg-id", startIndex));

            startIndex = ext.indexOf("tvg-logo");
            if (startIndex > 0) {
                channel.setTvgLogo(attribute(ext, "tvg-logo", startIndex));
            }

            startIndex = ext.indexOf("group-title");
            if (startIndex <= 0) {
                throw new IncorrectPlaylistFormatException();
            }
            channel.setGroupTitle(attribute(ext, "group-title", startIndex));

            int adultIndex = ext.indexOf("tvg-adult");
            if (adultIndex > 0) {
                channel.setTvgAdult(attribute(ext, "tvg-adult", adultIndex));
            }

            int recIndex = ext.indexOf("tvg-rec");
            if (recIndex > 0) {
                channel.setTvgRec(attribute(ext, "tvg-rec", recIndex));
                // The name is searched for after the tvg-rec value when there is one, else after
                // group-title.
                startIndex = ext.indexOf("\"", recIndex + "tvg-rec".length() + 2);
            }

            startIndex = ext.indexOf(",", startIndex);
            if (startIndex > 0) {
                channel.setTvgName(ext.substring(startIndex + 1));
            }

            channel.setTvgUrl(lines[i + 1]);

            ChannelGroup group = null;
            for (ChannelGroup g : items) {
                if (g.getTitle() != null && g.getTitle().equals(channel.getGroupTitle())) {
                    group = g;
                    break;
                }
            }
            if (group == null) {
                group = new ChannelGroup();
                group.setTitle(channel.getGroupTitle());
                items.add(group);
            }
            group.getChannels().add(channel);
        }
    }

    /**
     * The quoted value of the attribute whose name starts at nameIndex, or null when its closing
     * quote is missing.
     */
    private static String attribute(String line, String name, int nameIndex) {
        int endIndex = line.indexOf("\"", nameIndex + name.length() + 2);
        return endIndex > 0 ? line.substring(nameIndex + name.length() + 2, endIndex) : null;
    }
}
