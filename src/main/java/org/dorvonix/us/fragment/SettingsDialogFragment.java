/*
 * Edits the playlist URL and an optional key, probes the URL over the network before saving, and,
 * when the isTablet resource and the app's isTv report true, also offers a TV-mode switch and
 * video scale buttons. The text watchers set the flags mIsChanged and mIsUrlChecked, which
 * saveForm and canLeave read. A save first stores the URL, then probes it through checkKeyForUrl
 * if it is unchecked, and only a later save with the URL checked stores the key and notifies the
 * host. The probe's response decides whether the key field is shown. The host calls canLeave
 * before closing, which prompts about unsaved edits or UI changes.
 */
package org.dorvonix.us.fragment;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import org.dorvonix.us.OTTPApp;
import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;
import org.dorvonix.us.activity.TvActivity;
import org.dorvonix.us.fragment.tv.HelpDialogFragment_;
import org.dorvonix.us.listener.SettingsDialogCaller;
import org.dorvonix.us.service.OTTPService;
import org.dorvonix.us.service.converter.StringConverter;
import org.dorvonix.us.utils.Utils;
import org.dorvonix.us.utils.VideoUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EFragment
public class SettingsDialogFragment extends DialogFragment {

	/**
	 * Kept in a field so that losing focus can cancel the infinite spin started on focus.
	 */
	private ObjectAnimator mObjectAnimator;
	/**
	 * Set by either field's watcher; cleared only by a completed save or by answering no in
	 * canLeave's prompt.
	 */
	private boolean mIsChanged = false;
	/**
	 * Set when the TV switch is toggled; makes canLeave show the UI-change warning.
	 */
	private boolean mIsUiChanged = false;
	/**
	 * True means the current URL text passed the probe; false sends the next save into
	 * checkKeyForUrl instead of storing the key.
	 */
	private boolean mIsUrlChecked = false;
	/**
	 * The URL path after the domain and its following slash, passed to getPlaylist.
	 */
	private String mPath;
	public static final String OTTP_SUFFIX = "/ottplayer/playlist.m3u";
	private OTTPService mService;
	/**
	 * Shown while the probe runs and dismissed by each callback or by onDestroyView.
	 */
	private ProgressDialog mProgressDialog;
	
	@ViewById(R.id.et_path)
	protected EditText mPathEdit;
 
	@ViewById(R.id.et_key)
	protected EditText mKeyEdit;	
	
	@ViewById(R.id.sw_tv)
	protected Switch mTvSwitch;
	
	@ViewById(R.id.tv_tv)
	protected TextView mSwitchTextView;
	
	@ViewById(R.id.bt_save)
	protected Button mSaveButton;
	
	@ViewById(R.id.bt_help)
	protected ImageButton mHelpButton;
	
	@ViewById(R.id.tv_settings_header)
	protected TextView mSettingsTextView;

	@ViewById(R.id.ib_scale_crop)
	protected ImageButton mCropButton;
	
	@ViewById(R.id.ib_scale_fit)
	protected ImageButton mFitButton;
	
	@ViewById(R.id.ib_scale_stretch)
	protected ImageButton mStretchButton;
	
	@Pref
	protected OTTPPrefs_ mPrefs;
	
	@AfterViews
	protected void onAfterViews() {
		
		// Records a screen view named Settings; &cd is the analytics screen-name parameter.
		OTTPApp.getTracker().send(MapBuilder.createAppView().set("&cd", "Settings").build());
		
		mProgressDialog = new ProgressDialog(getActivity());
		// Not cancelable, so the user cannot dismiss it while a probe is pending.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setTitle(null);
		mProgressDialog.setMessage(getString(R.string.loading));
		
		// Filled before the watcher is attached, so the prefill does not mark the form changed or
		// unchecked.
		mPathEdit.setText(mPrefs.playlistUrl().get());
		
		mPathEdit.addTextChangedListener(new TextWatcher() {
					
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any URL edit invalidates the earlier probe and relabels the save button, so the
				// next press checks instead of saving.
				mIsChanged = true;
				mIsUrlChecked = false;
				mSaveButton.setText(R.string.check);
			}
		});
		
		if (mPrefs.isTv().get()) {
			mPathEdit.setOnKeyListener(new View.OnKeyListener() {
                 public boolean onKey(View v, int keyCode, KeyEvent event) {
                         // Enter opens the soft keyboard on the field; returning false lets the
                         // key event continue to its default handling.
                         if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        	 mPathEdit.requestFocus();
                        	 InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        	 imm.showSoftInput(mPathEdit, 0);
                        }
                   return false;
                 }
			});
			
			mPathEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		        @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		            boolean handled = false;
		            // The keyboard's next or done action saves exactly like the save button.
		            if (actionId == EditorInfo.IME_ACTION_NEXT
		            		|| actionId == EditorInfo.IME_ACTION_DONE) {
		            	saveForm();
		                handled = true;
		            }
		            return handled;
		        }
		    });
			
			if(mHelpButton != null){
				mHelpButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	                @Override
	                public void onFocusChange(View v, boolean hasFocus) {
						// Focus starts an endless 1800 ms turn about the Y axis; losing focus
						// cancels it and resets the rotation so the button is not left part-way
						// round.
						if (hasFocus ) {
				        	mObjectAnimator = ObjectAnimator.ofFloat(mHelpButton, "rotationY", 360);
							  mObjectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
							  mObjectAnimator.setDuration(1800);
							  mObjectAnimator.start();
							  }
						else {							
							if (mObjectAnimator != null)
								mObjectAnimator.cancel();
							mHelpButton.setRotationY(0);
						}
	                }
	            });
			}
		}
		
		// Prefilled before its watcher is attached, as with the URL field.
		mKeyEdit.setText(mPrefs.key().get());
		
		mKeyEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Key edits only mark the form dirty; they leave mIsUrlChecked alone because the
				// key plays no part in the probe.
				mIsChanged = true;
			}
		});
		
		if (mPrefs.isTv().get()) {
			mKeyEdit.setOnKeyListener(new View.OnKeyListener() {
                 public boolean onKey(View v, int keyCode, KeyEvent event) {
                         if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        	 mKeyEdit.requestFocus();
                        	 InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        	 imm.showSoftInput(mKeyEdit, 0);
                        }
                   return false;
                 }
			});

		}
		
		// The stored URL counts as already checked, so saving without editing the URL skips the
		// probe.
		mIsUrlChecked = true;
		
		// The key field starts visible only when a key is stored; a later probe can show or hide
		// it.
		if (mKeyEdit.getText().toString().length() == 0)
			mKeyEdit.setVisibility(View.GONE);
		else mKeyEdit.setVisibility(View.VISIBLE);
		
		if (getResources().getBoolean(R.bool.isTablet) && OTTPApp.get().isTv()) {
			getDialog().getWindow().setBackgroundDrawableResource(R.drawable.both_rounded_shape);
			mSwitchTextView.setVisibility(View.VISIBLE);
			mTvSwitch.setVisibility(View.VISIBLE);
			mTvSwitch.setChecked(mPrefs.isTv().get());
			// On Android TV the switch is shown but locked.
			if (OTTPApp.get().isAndroidTv())
				mTvSwitch.setEnabled(false);
			mTvSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The preference is written at once, not on save; the layout itself is only
					// chosen when the view is created.
					mPrefs.isTv().put(isChecked);
					mIsUiChanged = true;
				}
			});
			
			
			// Mapping: FIT_TO_SCREEN selects the stretch button, ASPECT_FILL the fit button,
			// CENTER_CROP the crop button; a stored value matching none leaves the selections
			// unchanged.
			if (mStretchButton != null) {
				if (mPrefs.resizeMode().get().equals(VideoUtils.ResizeMode.FIT_TO_SCREEN.value)) {
					mStretchButton.setSelected(true);
					mFitButton.setSelected(false);
					mCropButton.setSelected(false);
				}
				else	
					if(mPrefs.resizeMode().get().equals(VideoUtils.ResizeMode.ASPECT_FILL.value)) {
						mStretchButton.setSelected(false);
						mFitButton.setSelected(true);
						mCropButton.setSelected(false);
					}	
					else
						if(mPrefs.resizeMode().get().equals(VideoUtils.ResizeMode.CENTER_CROP.value)) {
							mStretchButton.setSelected(false);
							mFitButton.setSelected(false);
							mCropButton.setSelected(true);
						}
			}		
		}
		else {
			// Outside that case the TV switch and its label are hidden.
			mSwitchTextView.setVisibility(View.GONE);
			mTvSwitch.setVisibility(View.GONE);
		}		
	}
	
	@Override
	public void onResume() {
		// Hides the keyboard from the focused view and from the path field, then gives focus to
		// the header text, taking it off the edit fields.
		if (getActivity().getWindow().getCurrentFocus() != null) {
	            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	            inputManager.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
	            inputManager.hideSoftInputFromWindow(mPathEdit.getWindowToken(), 0);
		}
		if (mSettingsTextView != null)
			mSettingsTextView.requestFocus();
		super.onResume();
	}
	@Override
	public void onDestroyView() {
		// A probe still running when the screen goes leaves its progress dialog up otherwise.
		mProgressDialog.dismiss();
		super.onDestroyView();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Chosen from the stored isTv preference at creation; toggling the switch does not
		// re-inflate the view.
		return OTTPApp_.get().getPrefs().isTv().get() 
				? inflater.inflate(R.layout.dlg_tv_settings, container) 
				: inflater.inflate(R.layout.dlg_settings, container);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Back does not call super, so it never dismisses the dialog directly; it only notifies a
		// host that implements SettingsDialogCaller, and together with the two calls below the
		// dialog closes only through the host.
		Dialog dialog = new Dialog(getActivity(), getTheme()){
			@Override
			public void onBackPressed() {
				if (getActivity() instanceof SettingsDialogCaller) 
					((SettingsDialogCaller)getActivity()).dialogClosed();
			}				
		};
	    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    dialog.setCanceledOnTouchOutside(false);
	    dialog.setCancelable(false);
	    return dialog;
	}
	
	/**
	 * Checks in order: an empty stored URL, a visible key field with an empty stored key, unsaved
	 * edits, then a TV-switch change; the first that applies shows a dialog and returns false, and
	 * true is returned only when none apply.
	 */
	public boolean canLeave() {
		boolean canLeave = false;
		boolean isKeyEmpty = false;
		// This reads the stored key, not the field, so a key typed but not yet saved still counts
		// as empty.
		if (mKeyEdit.getVisibility() == View.VISIBLE && mPrefs.key().get().trim().length() == 0)
			isKeyEmpty =   true;
		if (mPrefs.playlistUrl().get().trim().length() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.error).setMessage(R.string.settings_url_not_valid)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		else if (isKeyEmpty) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.error).setMessage(R.string.settings_key_not_valid)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		else if (mIsChanged) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.error).setMessage(R.string.settings_updated)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// Yes runs the full save path, which may start a probe rather than close at
					// once.
					saveForm();										
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// No discards the edits by clearing the flag and lets the host close the
					// dialog.
					mIsChanged = false;
					dialog.dismiss();
					if (getActivity() instanceof SettingsDialogCaller) 
						((SettingsDialogCaller)getActivity()).dialogClosed();
				}
			});
			builder.create().show();
		}
		else if (mIsUiChanged) {
			// The warning offers only a yes button, which closes through the host.
			new AlertDialog.Builder(getActivity())	
			.setTitle(R.string.warning)
			.setMessage(R.string.change_tv_ui_warning)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mIsUiChanged = false;
					dialog.dismiss();
					if (getActivity() instanceof SettingsDialogCaller) 
						((SettingsDialogCaller)getActivity()).dialogClosed();
				}
			}).create().show();
		}		
		else
			canLeave = true;
		return canLeave;
	}
	
	private void checkKeyForUrl() {
		// Without a connection no probe is made and an error dialog is shown instead.
		if (OTTPApp_.get().isOnline()) {
			String domain = OTTPApp.getDomainName(OTTPApp.normalizedUrl(mPrefs.playlistUrl().get()));
			if (domain != null) {
				// For a normalized URL ending in host/a/b.m3u whose domain is host, mPath becomes
				// a/b.m3u; the extra one skips the slash after the domain.
				mPath = OTTPApp.normalizedUrl(mPrefs.playlistUrl().get()).substring(OTTPApp.normalizedUrl(mPrefs.playlistUrl().get()).indexOf(domain)
						+ domain.length() + 1);
				// A new adapter is built for each probe, with the scheme and domain as the
				// endpoint and a string converter, so the body arrives as text.
				RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(Uri.parse(OTTPApp.normalizedUrl(mPrefs.playlistUrl().get())).getScheme() + "://" + domain)
				.setConverter(new StringConverter())
				.build();
				mService = restAdapter.create(OTTPService.class);
				// Shown before the asynchronous call; both callbacks dismiss it.
				mProgressDialog.show();
				mService.getPlaylist(mPath, new Callback<String>() {
		
					@Override
					public void success(String content, Response rawResponse) {
						// The callback can arrive after the fragment is detached; returning early
						// avoids calling getActivity and getString when nothing is attached.
						if (!SettingsDialogFragment.this.isAdded())
							return;
						mProgressDialog.dismiss();
						// A blank body shows a prompt whose find button opens a web page, and the
						// URL stays unchecked; a null body goes to the else branch and counts as
						// checked with the key hidden.
						if (content != null && content.trim().length() == 0) {
							new AlertDialog.Builder(getActivity())
							.setTitle(R.string.advertising)
							.setMessage(getString(R.string.try_ottclub))
							.setPositiveButton(R.string.find, new DialogInterface.OnClickListener() {
					        	   public void onClick(DialogInterface dialogInterface, int i) {
																		
									dialogInterface.dismiss();
									String url = "https://www.provider.example/go/id/3";
								    Intent intent = new Intent(Intent.ACTION_VIEW);
								    intent.setData(Uri.parse(url));
								    startActivity(intent);
								}
							})
							.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					        	   public void onClick(DialogInterface dialogInterface, int i) {
					        	  		dialogInterface.dismiss();
								}
							})
							.create()
							.show();
							mIsUrlChecked = false;
						}
						else {
							// A body containing the literal {KEY} placeholder requires a key, so
							// the key field is shown and focused.
							if (content != null && content.contains("{KEY}")) {
								mKeyEdit.setVisibility(View.VISIBLE);
								mKeyEdit.requestFocus();
							}
							else {							
								mKeyEdit.setVisibility(View.GONE);
								// Clearing the text fires the key watcher, so mIsChanged becomes
								// true.
								mKeyEdit.setText("");
							}
							mIsUrlChecked = true;
							// The next save press now takes the storing branch of saveForm.
							mSaveButton.setText(R.string.save);
						}
					}
						
					@Override
					public void failure(RetrofitError error) {
						// mIsUrlChecked stays false on failure, so the next save probes again.
						if (!SettingsDialogFragment.this.isAdded())
							return;
						mProgressDialog.dismiss();
						new AlertDialog.Builder(getActivity())
						.setTitle(R.string.error)
						.setMessage(getString(R.string.not_found))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				        	   public void onClick(DialogInterface dialogInterface, int i) {
				        		   dialogInterface.dismiss();
							}
						})
						.create()
						.show();
					}
				});
			}
			else
				Toast.makeText(getActivity(), getString(R.string.url_incorrect) + " " + mPrefs.playlistUrl().get() ,Toast.LENGTH_LONG).show();
		}		
		else {
    		new AlertDialog.Builder(getActivity())
    		.setTitle(R.string.error)
			.setMessage(R.string.internet_connection)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        	   public void onClick(DialogInterface dialogInterface, int i) {
	        		   dialogInterface.dismiss();
			}
			})
			.create()
			.show();		
		}
	}

	@Click(R.id.bt_cancel)
	protected void cancelForm() {
		// Cancel goes through the activity's back handling.
		getActivity().onBackPressed();
	}
	
	@Click(R.id.bt_save)
	protected void saveForm() {
		// The trimmed text must match Utils.WEB_URL as a whole, and it is stored before the probe,
		// so a URL that later fails the probe is still saved.
		if (isValidUrl(mPathEdit.getText().toString().trim())) {
			mPrefs.playlistUrl().put(mPathEdit.getText().toString().trim());
			if (mIsUrlChecked == false) {
				checkKeyForUrl();
			}
			else {
				// Unlike canLeave, this checks the field text rather than the stored key.
				if (mKeyEdit.getVisibility() == View.VISIBLE && mKeyEdit.getText().toString().trim().length() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.error).setMessage(R.string.settings_key_not_valid)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
				else {
					mPrefs.key().put(mKeyEdit.getText().toString().trim());
					mIsChanged = false;
					// The saved last channel is cleared along with the new settings.
					mPrefs.lastChannel().put("");
					if (getActivity() instanceof SettingsDialogCaller) 
						((SettingsDialogCaller)getActivity()).dialogClosed();
				}
			}
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.error).setMessage(R.string.settings_url_not_valid)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();			
		}
	}
	private boolean isValidUrl(String url) {
		return Utils.WEB_URL.matcher(url).matches();
	}
	
	/**
	 * Each scale button selects itself alone, stores its mode, and asks a TvActivity host to apply
	 * the size again; this one stores ASPECT_FILL.
	 */
	@Click(R.id.ib_scale_fit)
	protected void onFitClicked() {
		mFitButton.setSelected(true);
		mStretchButton.setSelected(false);
		mCropButton.setSelected(false);
		mPrefs.resizeMode().put(VideoUtils.ResizeMode.ASPECT_FILL.value);
		if (getActivity() instanceof TvActivity) 
			((TvActivity)getActivity()).refreshSize();
	}

	@Click(R.id.ib_scale_crop)
	protected void onCropClicked() {
		mFitButton.setSelected(false);
		mStretchButton.setSelected(false);
		mCropButton.setSelected(true);
		mPrefs.resizeMode().put(VideoUtils.ResizeMode.CENTER_CROP.value);
		if (getActivity() instanceof TvActivity) 
			((TvActivity)getActivity()).refreshSize();
	}

	@Click(R.id.ib_scale_stretch)
	protected void onStretchClicked() {
		mFitButton.setSelected(false);
		mStretchButton.setSelected(true);
		mCropButton.setSelected(false);
		mPrefs.resizeMode().put(VideoUtils.ResizeMode.FIT_TO_SCREEN.value);
		if (getActivity() instanceof TvActivity) 
			((TvActivity)getActivity()).refreshSize();
	}
	
	@Click(R.id.bt_help)
	protected void onHelpClicked() {
		// The help dialog is shown through the fragment manager under the tag help_tag.
		HelpDialogFragment_ dialog = new HelpDialogFragment_();
		dialog.show(getFragmentManager(), "help_tag");    
	}

}
