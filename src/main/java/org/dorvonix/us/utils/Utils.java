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
	public static String getTimeLeft(long secondsLeft) {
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
	 * Parses an extended M3U playlist. Line 0 must carry url-epg, and each later pair of lines is
	 * a channel header followed by its stream URL, so a trailing header with no URL line is
	 * skipped. Attribute values are read from two characters after the attribute name, the '=' and
	 * the opening quote, up to the next quote. For example, with tvg-id="42" found at index 10,
	 * the value starts at index 10+6+2=18. tvg-adult marks a channel that asks for the parental
	 * password.
	 */
	public static void parsePlaylist(String[] lines, OTTPPrefs_ prefs, List<ChannelGroup> items)
			throws IncorrectPlaylistFormatException {
		String ext = lines[0];

		int startIndex = ext.indexOf("url-epg");

		// A missing url-epg, or one at index 0, is rejected as a bad format. The rest of the
		// header is never inspected.
		if (startIndex <= 0) {
			throw new IncorrectPlaylistFormatException();
		}

		// If the closing quote is missing, endIndex is -1 and substring throws
		// StringIndexOutOfBoundsException, which is not caught as
		// IncorrectPlaylistFormatException.
		int endIndex = ext.indexOf("\"",
				startIndex + "url-epg".length() + 2);

		prefs.urlEpg().put(ext.substring(
				startIndex + "url-epg".length() + 2, endIndex));

		startIndex = ext.indexOf("url-logo");

		if (startIndex > 0) {
			endIndex = ext.indexOf("\"",
					startIndex + "url-logo".length() + 2);

			prefs.urlLogo().put(ext.substring(
					startIndex + "url-logo".length() + 2, endIndex));
		}

		// Step by two, so line i is the header and line i+1 is the URL. An odd line anywhere
		// shifts every later pair.
		for (int i = 1; i < lines.length; i += 2) {
			if (i + 1 < lines.length) {
				ext = lines[i];
				Channel channel = new Channel();

				startIndex = ext.indexOf("tvg-id");

				if (startIndex <= 0) {
					throw new IncorrectPlaylistFormatException();
				}

				int endIndex1 = ext.indexOf("\"",
						startIndex + "tvg-id".length() + 2);

				if (endIndex1 > 0 && endIndex1 < ext.length()) {
					channel.setTvgId(ext.substring(
							startIndex + "tvg-id".length() + 2, endIndex1));
				}

				startIndex = ext.indexOf("tvg-logo");

				if (startIndex > 0) {
					endIndex1 = ext.indexOf("\"",
							startIndex + "tvg-logo".length() + 2);

					if (endIndex1 > 0 && endIndex1 < ext.length()) {
						channel.setTvgLogo(ext.substring(startIndex
								+ "tvg-logo".length() + 2, endIndex1));
					}
				}

				startIndex = ext.indexOf("group-title");

				if (startIndex <= 0) {
					throw new IncorrectPlaylistFormatException();
				}

				endIndex1 = ext.indexOf("\"",
						startIndex + "group-title".length() + 2);

				if (endIndex1 > 0 && endIndex1 < ext.length()) {
					channel.setGroupTitle(ext.substring(startIndex
							+ "group-title".length() + 2, endIndex1));
				}

				startIndex = ext.indexOf("tvg-adult");

				if (startIndex > 0) {
					endIndex1 = ext.indexOf("\"",
							startIndex + "tvg-adult".length() + 2);

					if (endIndex1 > 0 && endIndex1 < ext.length()) {
						channel.setTvgAdult(ext.substring(startIndex
								+ "tvg-adult".length() + 2, endIndex1));
					}
				}

				startIndex = ext.indexOf("tvg-rec");

				if (startIndex > 0) {
					endIndex1 = ext.indexOf("\"",
							startIndex + "tvg-rec".length() + 2);

					if (endIndex1 > 0 && endIndex1 < ext.length()) {
						channel.setTvgRec(ext.substring(startIndex
								+ "tvg-rec".length() + 2, endIndex1));
					}

					// Start the comma search after the tvg-rec value, so a comma inside earlier
					// attribute values is skipped only when tvg-rec is present. Otherwise the
					// search starts at group-title.
					startIndex = endIndex1;
				}

				// The channel name is everything after the first comma found from startIndex. The
				// name is left null when no comma is found.
				startIndex = ext.indexOf(",", startIndex);

				if (startIndex > 0) {
					channel.setTvgName(ext.substring(startIndex + 1));
				}

				channel.setTvgUrl(lines[i + 1]);

				// Groups are matched by exact title and keep first-seen order. Channels are
				// appended, so a refresh must clear the channel lists first or entries would
				// double.
				int index = -1;
				for (int g = 0; g < items.size(); g++) {
					if (items.get(g).getTitle() != null && items.get(g).getTitle().equals(channel.getGroupTitle())) {
						index = g;
						break;
					}
				}

				if (index >= 0) {
					items.get(index).getChannels().add(channel);
				} else {
					ChannelGroup cg = new ChannelGroup();
					cg.setTitle(channel.getGroupTitle());
					cg.getChannels().add(channel);
					items.add(cg);
				}
			}
		}
	}
}
