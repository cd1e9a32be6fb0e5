package org.dorvonix.us.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fades an image in the first time its URI is displayed. Later displays of the same URI, such as
 * a recycled list row showing a logo from the memory cache, appear at once. The set of shown URIs
 * is shared by all instances, so a logo faded in one list is not faded again in another.
 */
public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

	private static final int FADE_DURATION = 500;

	private static final Set<String> sDisplayedUris = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// add returns false when the URI was shown before.
		if (view != null && loadedImage != null && sDisplayedUris.add(imageUri)) {
			FadeInBitmapDisplayer.animate(view, FADE_DURATION);
		}
	}
}
