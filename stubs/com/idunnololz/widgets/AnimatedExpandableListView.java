// Stand-in for com.idunnololz.widgets.AnimatedExpandableListView, a third-party widget that no
// registry serves: only the members the app calls, written from its callers. An expanding group
// opens at once and its rows fade in; a collapsing group's rows fade out and then it closes. When
// either is done the adapter's stopAnimation(groupPosition) is called and the list refreshed.
package com.idunnololz.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class AnimatedExpandableListView extends ExpandableListView {

	private static final long ANIMATION_DURATION = 300;

	private AnimatedExpandableListAdapter mAdapter;
	// Running fades by group position.
	private final SparseArray<ValueAnimator> mAnimators = new SparseArray<ValueAnimator>();

	public AnimatedExpandableListView(Context context) {
		super(context);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		// Running fades finish at once on the adapter they belong to.
		for (int i = mAnimators.size() - 1; i >= 0; i--) {
			mAnimators.valueAt(i).end();
		}
		mAnimators.clear();
		mAdapter = adapter instanceof AnimatedExpandableListAdapter ? (AnimatedExpandableListAdapter) adapter : null;
		super.setAdapter(adapter);
	}

	public boolean expandGroupWithAnimation(int groupPosition) {
		boolean expanded = expandGroup(groupPosition);
		if (expanded || mAnimators.get(groupPosition) != null) {
			fade(groupPosition, true);
		} else {
			finish(mAdapter, groupPosition, true);
		}
		return expanded;
	}

	public boolean collapseGroupWithAnimation(int groupPosition) {
		if (!isGroupExpanded(groupPosition)) {
			return false;
		}
		fade(groupPosition, false);
		return true;
	}

	/**
	 * Fades the group's rows to 1 (expand) or 0 (collapse), starting from where a fade still
	 * running for the group had got to, so a second click turns it around.
	 */
	private void fade(final int groupPosition, final boolean expand) {
		final AnimatedExpandableListAdapter adapter = mAdapter;
		ValueAnimator running = mAnimators.get(groupPosition);
		float from = expand ? 0f : 1f;
		if (running != null) {
			from = (Float) running.getAnimatedValue();
			// Removed first, so its end listener knows it was replaced.
			mAnimators.remove(groupPosition);
			running.cancel();
		}
		float to = expand ? 1f : 0f;

		// Nothing to fade: no animated adapter, or a collapsing group with no row on screen.
		if (adapter == null || (!expand && setRowAlpha(groupPosition, from) == 0)) {
			finish(adapter, groupPosition, expand);
			return;
		}

		adapter.mAlphas.put(groupPosition, from);
		final ValueAnimator animator = ValueAnimator.ofFloat(from, to);
		animator.setDuration((long) (ANIMATION_DURATION * Math.abs(to - from)));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setRowAlpha(groupPosition, (Float) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (mAnimators.get(groupPosition) == animator) {
					mAnimators.remove(groupPosition);
					finish(adapter, groupPosition, expand);
				}
			}
		});
		mAnimators.put(groupPosition, animator);
		animator.start();
	}

	private void finish(AnimatedExpandableListAdapter adapter, int groupPosition, boolean expand) {
		if (!expand) {
			collapseGroup(groupPosition);
		}
		if (adapter != null) {
			adapter.stopAnimation(groupPosition);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sets the alpha of the group's rows on screen and of those laid out later, and returns how
	 * many rows are on screen. Every row on screen is set from its own position, because rows not
	 * yet laid out again after an expand or collapse may be of another kind than it says.
	 */
	private int setRowAlpha(int groupPosition, float alpha) {
		if (mAdapter != null) {
			mAdapter.mAlphas.put(groupPosition, alpha);
		}
		int count = 0;
		for (int i = 0; i < getChildCount(); i++) {
			long packed = getExpandableListPosition(getFirstVisiblePosition() + i);
			boolean isChild = getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD;
			int group = getPackedPositionGroup(packed);
			getChildAt(i).setAlpha(isChild && mAdapter != null ? mAdapter.mAlphas.get(group, 1f) : 1f);
			if (isChild && group == groupPosition) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Adapters give their rows through getRealChildView and getRealChildrenCount; getChildView
	 * applies the fade of a group being animated until stopAnimation ends it.
	 */
	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		private final SparseArray<Float> mAlphas = new SparseArray<Float>();

		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			// Recycled rows may come from an animated group, so the alpha is always set.
			view.setAlpha(mAlphas.get(groupPosition, 1f));
			return view;
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			return getRealChildrenCount(groupPosition);
		}

		/** Called when the group's animation is done: its rows are shown as they are again. */
		public void stopAnimation(int groupPosition) {
			mAlphas.remove(groupPosition);
		}
	}
}
