package org.dorvonix.us.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.googlecode.androidannotations.annotations.EFragment;

import org.dorvonix.us.listener.CustomActionbarCallback;

/**
 * The phone's full-screen settings: the dialog's form and rules, put by MainActivity into its main
 * container. A DialogFragment added to a container creates no dialog, so the form shows inline.
 * It builds on the dialog's generated subclass, which binds the form.
 */
@EFragment
public class SettingsFragment extends SettingsDialogFragment_ {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The dialog inflates its form attached to the root it is given and returns that root. Given
		// the activity's container, that root would be the container itself, so the form is put into
		// a detached frame that the fragment manager can add.
		FrameLayout frame = new FrameLayout(inflater.getContext());
		frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// MainActivity overlays the action bar on the content, so the form starts below it.
		TypedValue actionBarSize = new TypedValue();
		if (inflater.getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, actionBarSize, true)) {
			frame.setPadding(0, TypedValue.complexToDimensionPixelSize(actionBarSize.data,
					getResources().getDisplayMetrics()), 0, 0);
		}
		super.onCreateView(inflater, frame, savedInstanceState);

		// Full screen, the action bar's back button leaves settings; its settings button has no use.
		if (getActivity() instanceof CustomActionbarCallback) {
			((CustomActionbarCallback) getActivity()).setButtonsVisibility(true, false);
		}
		return frame;
	}

}
