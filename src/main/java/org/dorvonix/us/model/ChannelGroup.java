/*
 * A titled group of channels with selection and rotation flags, whose equality and hash rest on
 * the title alone.
 */
package org.dorvonix.us.model;

import java.util.ArrayList;
import java.util.List;

public class ChannelGroup {
	
	private String mTitle;
	private List<Channel> mChannels;
	private boolean mIsSelected = false;
	private boolean mIsRotating;

	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String title) {
		this.mTitle = title;
	}	
	
	/**
	 * Creates the list on the first call, so it never returns null. It returns the group's own
	 * list, so adding to it changes the group.
	 */
	public List<Channel> getChannels() {
		if (mChannels == null) mChannels = new ArrayList<>();
		return mChannels;
	}

	/**
	 * Hashes only mTitle, matching equals, so two groups with the same title but different
	 * channels count as one in a HashSet.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChannelGroup other = (ChannelGroup) obj;
		if (mTitle == null) {
			if (other.mTitle != null)
				return false;
		} else if (!mTitle.equals(other.mTitle))
			return false;
		return true;
	}

	public boolean isRotating() {
		return mIsRotating;
	}

	public void setRotating(boolean isRotating) {
		this.mIsRotating = isRotating;
	}

	public boolean isSelected() {
		return mIsSelected;
	}

	public void setIsSelected(boolean isSelected) {
		mIsSelected = isSelected;
	}
	
}
