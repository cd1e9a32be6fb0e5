/*
 * Shows the splash image, using the TV image on Android TV or when TV mode was chosen and asked.
 * It requires a one-time, stored acceptance of the terms, shown in a web page inside a dialog. It
 * then starts the TV or main activity after a delay and finishes its own activity.
 */
package org.dorvonix.us.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;
import org.dorvonix.us.activity.MainActivity_;
import org.dorvonix.us.activity.TvActivity_;

@EFragment(R.layout.fr_start)
public class StartFragment extends Fragment {

	@Pref
	protected OTTPPrefs_ mPrefs;
	
	@ViewById(R.id.iv_splash)
	protected ImageView mSplashImageView;
	
	@AfterViews
	protected void onAfterViews() {
		if (OTTPApp_.get().isAndroidTv() || (mPrefs.isTv().get() && mPrefs.isAsked().get()))
			mSplashImageView.setImageResource(R.drawable.im_splash_tv);
		
		if (mPrefs.termsAccepted().get())
			proceed();
		else
			showTermsPopup();
	}
	
	private void showTermsPopup() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.terms_title);
		// The terms page loads in a WebView placed inside the dialog.
		final WebView wv = new WebView (getActivity());
		wv.loadUrl("http://player.example/terms_and_conditions.html");
		wv.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading (WebView view, String url){
			    // Returning true after loading the link in the same view keeps navigation inside
			    // the dialog.
			    view.loadUrl(url);
			    return true;
		    }
		});
		alert.setView(wv);
		alert.setNegativeButton(R.string.no_accept, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
	        	dialog.dismiss();
	        	// Declining stores false and closes the activity, so the next launch asks again.
	        	mPrefs.termsAccepted().put(false);
	        	getActivity().finish();
	        }
		});
		alert.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
	        	dialog.dismiss();
	        	mPrefs.termsAccepted().put(true);
	        	proceed();
	        }
		});
		alert.show();
	}
	
	/**
	 * Runs on the UI thread 2000 ms after the call, which keeps the splash on screen.
	 */
	@UiThread(delay=2000)
	protected void proceed() {
		Intent i = null;
		if (OTTPApp_.get().isAndroidTv() || (mPrefs.isTv().get() && mPrefs.isAsked().get())) {
			// On Android TV both preferences are forced true, so later isTv and isAsked checks
			// take the TV path.
			if (OTTPApp_.get().isAndroidTv()) {
				mPrefs.isTv().put(true);
				mPrefs.isAsked().put(true);
			}
			i = new Intent(getActivity(), TvActivity_.class);
		}
		else 
		    i = new Intent(getActivity(), MainActivity_.class);
		
		startActivity(i);
		// Finishing removes the splash, so back does not return to it.
		getActivity().finish();		
	}
}
