/*
 * Holds one playlist channel with its id, logo, group, name and stream URL, plus the programme now
 * on it with start and end times in seconds. It travels between Android components as a
 * Parcelable, and the copy constructor duplicates it without that round trip. As a Comparator it
 * sorts channels by their raw name field, ignoring case, and uses no state of the comparator
 * instance. Duration strings come either from the programme's start and end or, in the static
 * variant, from a given number of seconds.
 */
package org.dorvonix.us.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;
import java.util.Locale;

import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.R;

public class Channel implements Parcelable, Comparator<Channel> {
	
	public static final String ARG_CHANNEL = "arg_channel";
	
	private String tvgId;
	private String tvgLogo;
	private String groupTitle;
	private String tvgRec;
	private String tvgAdult;
	private String tvgName;
	private String tvgUrl;
	private String programName;
	private String descr;
	private long timeFrom;
	private long timeTo;
	private boolean mSelected;
	
	public Channel() {
	}
	
	/**
	 * Copies all twelve fields, including mSelected, which a parcel round trip would lose.
	 */
	public Channel(Channel ch) {
		this.tvgId = ch.tvgId;
		this.tvgLogo = ch.tvgLogo;
		this.groupTitle = ch.groupTitle;
		this.tvgRec = ch.tvgRec;
		this.tvgAdult = ch.tvgAdult;
		this.tvgName = ch.tvgName;
		this.tvgUrl = ch.tvgUrl;
		this.programName = ch.programName;
		this.descr = ch.descr;
		this.timeFrom = ch.timeFrom;
		this.timeTo = ch.timeTo;
		this.mSelected = ch.mSelected;
	}

	public String getTvgId() {
		return tvgId;
	}

	public void setTvgId(String tvgId) {
		this.tvgId = tvgId;
	}

	public String getTvgLogo() {
		return tvgLogo;
	}

	public void setTvgLogo(String tvgLogo) {
		this.tvgLogo = tvgLogo;
	}

	public String getGroupTitle() {
		return groupTitle;
	}

	public void setGroupTitle(String groupTitle) {
		this.groupTitle = groupTitle;
	}

	public String getTvgRec() {
		return tvgRec;
	}
	
	public void setTvgRec(String tvgRec) {
		this.tvgRec = tvgRec;
	}

	public String getTvgName() {
		// A null name is replaced by the app's no_name string resource, read through the
		// application singleton. The stored field stays null, so compare still treats the channel
		// as nameless.
		return tvgName == null ? OTTPApp_.get().getApplicationContext().getString(R.string.no_name)
							   : tvgName;
	}

	public void setTvgName(String tvgName) {
		this.tvgName = tvgName;
	}

	public String getTvgUrl() {
		return tvgUrl;
	}

	public void setTvgUrl(String tvgUrl) {
		this.tvgUrl = tvgUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel field for field. mSelected is not parcelled,
		// so it comes back as false.
		dest.writeString(tvgId);
		dest.writeString(tvgLogo);
		dest.writeString(groupTitle);
		dest.writeString(tvgRec);
		dest.writeString(tvgAdult);
		dest.writeString(tvgName);
		dest.writeString(tvgUrl);
		dest.writeString(programName);
		dest.writeString(descr);
		dest.writeLong(timeFrom);
		dest.writeLong(timeTo);
	}
	
	public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {

		@Override
		public Channel createFromParcel(Parcel source) {
			return new Channel(source);
		}

		@Override
		public Channel[] newArray(int size) {
			return new Channel[size];
		}
	};
	
	public Channel(Parcel in) {
		readFromParcel(in);	
	}
	
	/**
	 * Reads exactly the eleven values writeToParcel writes, in the same order.
	 */
	private void readFromParcel(Parcel in) {
		tvgId = in.readString();
		tvgLogo = in.readString();
		groupTitle = in.readString();
		tvgRec = in.readString();
		tvgAdult = in.readString();
		tvgName = in.readString();
		tvgUrl = in.readString();
		programName = in.readString();
		descr = in.readString();
		timeFrom = in.readLong();
		timeTo = in.readLong();
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	public void setTimeFrom(long timeFrom) {
		this.timeFrom = timeFrom;

	}

	public void setTimeTo(long timeTo) {
		this.timeTo = timeTo;
	}

	public void setDescription(String description) {
		this.descr = description;
	}

	public String getProgramName() {
		return programName;
	}
	
	public String getDescr() {
		return descr;
	}
	
	public long getTimeFrom() {
		return timeFrom;
	}
	
	public long getTimeTo() {
		return timeTo;
	}
	
	public String getDurationString() {
		
		// The difference in seconds is cast to int before it is split. timeFrom 1000 and timeTo
		// 4725 give 3725, printed with hours, minutes and seconds. A 1800-second programme prints
		// minutes only, since its seconds are zero.
		int duration = (int) (timeTo - timeFrom);
		int hours = duration / 3600;
		int minutes = (duration % 3600) / 60;
		int seconds = duration % 60;
		
		if (hours > 0) {
			if (seconds > 0) 
				return 	String.format(Locale.ENGLISH, "%02d ч %02d мин %02d сек", hours, minutes, seconds);
			else
				return String.format(Locale.ENGLISH, "%02d ч %02d мин", hours, minutes);
		} else {	
			if (seconds > 0)
				return String.format(Locale.ENGLISH, "%02d мин %02d сек", minutes, seconds);
			else
				return String.format(Locale.ENGLISH, "%02d мин", minutes);
		}
		
	}

	public String getTvgAdult() {
		return tvgAdult;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	@Override
	public int compare(Channel lhs, Channel rhs) {
		
		// Null names sort before any non-null name and tie with each other. Other names compare
		// ignoring case, so "abc" and "ABC" tie.
		if (lhs.tvgName == null && rhs.tvgName == null)
			return 0;
		else if (lhs.tvgName == null)
			return -1;
		else if (rhs.tvgName == null)
			return 1;
		else 
			return lhs.tvgName.compareToIgnoreCase(rhs.tvgName);
	}
	
	/**
	 * Unlike the instance method, this one never shows seconds. 3725 gives hours 01 and minutes
	 * 02, and 59 gives 00 minutes.
	 */
	public static String getDurationString(int duration) {
		int hours = duration / 3600;
		int minutes = (duration % 3600) / 60;
		
		if (hours > 0) 
			return String.format(Locale.ENGLISH, "%02d ч %02d мин", hours, minutes);
		else
			return String.format(Locale.ENGLISH, "%02d мин", minutes);
	}
	
	public void setTvgAdult(String tvgAdult) {
		this.tvgAdult = tvgAdult;
	}
	
}
