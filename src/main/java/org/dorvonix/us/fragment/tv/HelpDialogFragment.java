/*
 * Shows a full-screen help dialog whose tutorial image is chosen by the colour scheme stored in
 * preferences. Once the views are bound, it logs a "Help" screen view, picks the image and adds
 * one to the stored TV tutorial step counter. On resume it first hides the soft keyboard. The
 * cancel button leaves the screen through the activity's back handling.
 */
package org.dorvonix.us.fragment.tv;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.google.analytics.tracking.android.MapBuilder;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import org.dorvonix.us.OTTPApp;
import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;

@EFragment(R.layout.in_tutorial_tv)
public class HelpDialogFragment extends DialogFragment {
	
	@ViewById(R.id.iv_tutorial)
    protected ImageView mTutorialImage;
	@Pref
	protected OTTPPrefs_ mPrefs;
	
	
	@AfterViews
	protected void onAfterViews() {
		OTTPApp.getTracker().send(MapBuilder.createAppView().set("&cd", "Help" ).build());
		
		
		// Schemes 0 to 7 map one-to-one onto the eight tutorial images, for example scheme 3 shows
		// im_tutorial_tv4; any other value falls back to the first image, the same as scheme 0.
		switch(mPrefs.scheme().get()) {
		case 0:
			mTutorialImage.setImageResource(R.drawable.im_tutorial_tv);
			
			break;
		case 1:
			mTutorialImage.setImageResource(R.drawable.im_tutorial_tv2);
			break;
		case 2:
			mTutorialImage.setImageResource(R.drawable.im_tutorial_tv3);
			break;
		case 3:
			mTutorialImage.setImageResource(R.drawable.im_tutorial_tv4);
			break;
		case 4:
			mTutorialImage.setImageResource(R.drawable.im_tutorial_tv5);
			break;
		case 5:
			mTutorialImage.setImageResource(R.drawable.im_tutorial_tv6);
			break;
		case 6:
			mTutorialImage.setImageResource(R.drawable.im_tutorial_tv7);
			break;
		case 7:
			mTutorialImage.setImageResource(R.drawable.im_tutorial_tv8);
			break;
		default:
			mTutorialImage.setImageResource(R.drawable.im_tutorial_tv);
			
			break;
		}
		
		
		// The counter goes up each time the views are bound, so it counts how often the help
		// screen was shown.
		mPrefs.tvTutorialStep().put(mPrefs.tvTutorialStep().get()+1);
	}
	
	
	@Override
	public void onResume() {
		// The window token is taken from the focused view, so the keyboard is only hidden when
		// some view has focus; getCurrentFocus() returning null would otherwise fail here.
		if (getActivity().getWindow().getCurrentFocus()!=null) {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(                                Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0); 
		}
		
		super.onResume();
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Touches outside the dialog do not close it, but the back key still cancels it.
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	    dialog.setCanceledOnTouchOutside(false);
	    dialog.setCancelable(true);
       
        return dialog;
	}
	
	@Click(R.id.btn_cancel)
	protected void cancelForm() {
		// getActivity() is null once the fragment is detached, so a late click does nothing.
		if (isAdded())
			getActivity().onBackPressed();
	}

}
