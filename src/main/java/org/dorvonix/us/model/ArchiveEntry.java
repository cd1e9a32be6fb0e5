/*
 * Models one programme entry, with a name, description, channel id, start and end times in seconds
 * and a duration, that Android can pass between components as a Parcelable. writeToParcel and
 * readFromParcel must list the fields in the same order, or each later field is read into the
 * wrong slot. As a Comparator it orders entries by start time only, and the direction comes from
 * the archive flag of the comparator instance, not from the entries being compared. Equality and
 * hashing use the name, channel id, start and end, so entries that differ only in description or
 * duration are equal.
 */
package org.dorvonix.us.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class ArchiveEntry implements Parcelable, Comparator<ArchiveEntry> {
	
	public static final String ARG_ARCHIVE_ENTRY = "arg_archive_entry";
	
	/**
	 * Both formats are shared by all instances and set no time zone, so times show in the device
	 * default zone. The first gives the day and clock time of the start, the second only the clock
	 * time of the end.
	 */
	private static final SimpleDateFormat mSDF_from = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH);
	private static final SimpleDateFormat mSDF_to = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
	
	private String name;
	private String descr;
	private String ch_id;
	private String rec_name;
	private String date;
	private String img;
	private long time;
	private long time_to;
	private int duration;
	private boolean mIsArchive;
	private boolean mIsCurrent;

	public ArchiveEntry() {
	}
	
	public ArchiveEntry(boolean isArchive) {
		mIsArchive = isArchive;
	}
	
	// time and time_to are in seconds
	public String getTimeString() {
		// Multiplying seconds by 1000L gives the milliseconds Date expects, in long arithmetic. In
		// UTC, time 3600 and time_to 7200 give 01-01-1970 01:00 - 02:00.
		return mSDF_from.format(new Date(time * 1000L)) + " - " +
			   mSDF_to.format(new Date(time_to * 1000L));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getChId() {
		return ch_id;
	}

	public void setChId(String chId) {
		this.ch_id = chId;
	}

	public long getTimeFrom() {
		return time;
	}

	public void setTimeFrom(long timeFrom) {
		this.time = timeFrom;
	}

	public long getTimeTo() {
		return time_to;
	}

	public void setTimeTo(long timeTo) {
		this.time_to = timeTo;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(descr);
		dest.writeString(ch_id);
		dest.writeLong(time);
		dest.writeLong(time_to);
		dest.writeInt(duration);
		dest.writeString(rec_name);
		dest.writeString(date);
		dest.writeString(img);
		// Booleans go out as one byte, 1 or 0, and readFromParcel turns them back by comparing
		// with 1.
		dest.writeByte((byte) (mIsArchive ? 1 : 0));
		dest.writeByte((byte) (mIsCurrent ? 1 : 0));
	}
	
	public static final Parcelable.Creator<ArchiveEntry> CREATOR = new Parcelable.Creator<ArchiveEntry>() {
		public ArchiveEntry createFromParcel(Parcel in) {
			return new ArchiveEntry(in);
		}

		public ArchiveEntry[] newArray(int size) {
			return new ArchiveEntry[size];
		}
	};	
	
	public ArchiveEntry(Parcel in) {
		readFromParcel(in);	
	}
	
	private void readFromParcel(Parcel in) {
		name = in.readString();
		descr = in.readString();
		ch_id = in.readString();
		time = in.readLong();
		time_to = in.readLong();
		duration = in.readInt();
		rec_name = in.readString();
		date = in.readString();
		img = in.readString();
		mIsArchive = in.readByte() == 1;
		mIsCurrent = in.readByte() == 1;
	}
	
	public String getDurationString() {
	
		// duration is in seconds. 3725 splits into 1 hour, 2 minutes and 5 seconds and prints all
		// three parts. 3600 drops the zero seconds and prints hours and minutes only. 125 has no
		// hours and prints minutes and seconds. Minutes always print, even as 00.
		int hours = duration / 3600;
		int minutes = (duration % 3600) / 60;
		int seconds = duration % 60;
	
		if (hours > 0) {
			if (seconds > 0) 
				return String.format(Locale.ENGLISH, "%02d ч %02d мин %02d сек", hours, minutes, seconds);
			else
				return String.format(Locale.ENGLISH, "%02d ч %02d мин", hours, minutes);
		} else {	
			if (seconds > 0)
				return String.format(Locale.ENGLISH, "%02d мин %02d сек", minutes, seconds);
			else
				return String.format(Locale.ENGLISH, "%02d мин", minutes);
		}
	}
	
	// Archive entries sort newest first, others oldest first
	@Override
	public int compare(ArchiveEntry lhs, ArchiveEntry rhs) {
		// Only time is compared. With an archive comparator, lhs.time 200 against rhs.time 100
		// returns -1, so the later entry sorts first; with any other comparator it returns 1.
		// Equal times return 0.
		return (lhs.time == rhs.time ? 0
				: lhs.time > rhs.time ? mIsArchive ? -1 : 1
									  : mIsArchive ? 1 : -1);
	}
	
	public void setIsArchive(boolean isArchive) {
		mIsArchive = isArchive;
	}
	
	public boolean isArchive() {
		return mIsArchive;
	}
	
	public boolean isCurrent() {
		return mIsCurrent;
	}
	
	public void setIsCurrent(boolean isCurrent) {
		mIsCurrent = isCurrent;
	}

	public String getImg() {
		return img;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ArchiveEntry that = (ArchiveEntry) o;

		// A null name or ch_id equals only null. It stays consistent with hashCode, which uses
		// the same four fields.
		return time == that.time
				&& time_to == that.time_to
				&& TextUtils.equals(name, that.name)
				&& TextUtils.equals(ch_id, that.ch_id);

	}

	@Override
	public int hashCode() {
		// Sums the hashes of the four fields equals compares, with the long times narrowed to int;
		// equal entries still give equal sums.
		return (name == null ? 0 : name.hashCode()) + (ch_id == null ? 0 : ch_id.hashCode()) + ((int) time) + ((int) time_to);
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDate() {
		return date;
	}
}
