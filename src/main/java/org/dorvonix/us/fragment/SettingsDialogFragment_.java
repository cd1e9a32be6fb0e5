package org.dorvonix.us.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;

/**
 * Subclass that binds the settings form's views, click handlers and preferences into the
 * annotated base dialog. MainActivity shows it with show() and asks canLeave before dismissing.
 * It is not final: the phone's full-screen SettingsFragment reuses this binding.
 */
public class SettingsDialogFragment_
    extends SettingsDialogFragment
{

    private View contentView_;

    /**
     * Runs before super.onCreate so the base class already sees prefs.
     */
    private void init_(Bundle savedInstanceState) {
        mPrefs = new OTTPPrefs_(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Ids missing from the form in use leave their fields null. onAfterViews runs last.
     */
    private void afterSetContentView_() {
        mPathEdit = ((EditText) findViewById(R.id.et_path));
        mKeyEdit = ((EditText) findViewById(R.id.et_key));
        mTvSwitch = ((Switch) findViewById(R.id.sw_tv));
        mSwitchTextView = ((TextView) findViewById(R.id.tv_tv));
        mSaveButton = ((Button) findViewById(R.id.bt_save));
        mHelpButton = ((ImageButton) findViewById(R.id.bt_help));
        mSettingsTextView = ((TextView) findViewById(R.id.tv_settings_header));
        mCropButton = ((ImageButton) findViewById(R.id.ib_scale_crop));
        mFitButton = ((ImageButton) findViewById(R.id.ib_scale_fit));
        mStretchButton = ((ImageButton) findViewById(R.id.ib_scale_stretch));
        {
            View view = findViewById(R.id.bt_cancel);
            // Help and the scale buttons exist only in the TV form; a view missing from the form in
            // use just gets no listener.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        cancelForm();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_save);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        saveForm();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.ib_scale_fit);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onFitClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.ib_scale_crop);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onCropClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.ib_scale_stretch);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onStretchClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_help);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onHelpClicked();
                    }

                }
                );
            }
        }
        onAfterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The annotation names no layout: the base class picks the TV or touch form itself, so its
        // view is used as is.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView_();
    }

    /**
     * Returns null until onCreateView has run.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

}
