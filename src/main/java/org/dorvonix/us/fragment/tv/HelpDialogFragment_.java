package org.dorvonix.us.fragment.tv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;

/**
 * Support DialogFragment subclass: the tutorial layout returned from onCreateView becomes the
 * content of the fullscreen dialog built in onCreateDialog.
 */
public final class HelpDialogFragment_
    extends HelpDialogFragment
{

    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        // Needs the activity, so this runs only after attach.
        mPrefs = new OTTPPrefs_(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Not attached to the container: DialogFragment puts this view into its dialog.
            contentView_ = inflater.inflate(R.layout.in_tutorial_tv, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView_();
    }

    private void afterSetContentView_() {
        mTutorialImage = ((ImageView) findViewById(R.id.iv_tutorial));
        {
            View view = findViewById(R.id.btn_cancel);
            // A layout without the button simply gets no listener.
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
        // Last: it sets the tutorial image and counts the display.
        onAfterViews();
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
