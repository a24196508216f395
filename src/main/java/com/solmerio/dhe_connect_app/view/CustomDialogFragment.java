/*
 * Builds a configurable dialog. Callers create the fragment, call the setters and then show it,
 * and onCreateView turns the stored fields into text, visibility and click handlers on the
 * inflated custom_dialog layout. The host context must implement CustomDialogListener, which
 * onAttach checks. Each cancel, negative or positive click is reported to that listener, and no
 * click handler here dismisses the dialog itself. onCreateDialog builds the window and stores it
 * in a field that onCreateView and onDestroyView read later.
 */
package com.solmerio.dhe_connect_app.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.solmerio.dhe_connect_app.R;

/**
 * Dialog whose content is set through the setters before the view is built. Each section stays
 * hidden unless its value was set, and all clicks go to the listener stored in onAttach(Context).
 */
public class CustomDialogFragment extends DialogFragment {

    private static final String TAG = CustomDialogFragment.class.getSimpleName();

    /**
     * Zero means no icon, and onCreateView then collapses the icon view. Any other value is passed
     * to setImageResource as a drawable resource id.
     */
    private int iconResId = 0;
    /**
     * A null message collapses its own line. When all three are null, the whole text container is
     * collapsed instead.
     */
    private CharSequence message1 = null;
    private CharSequence message2 = null;
    private CharSequence message3 = null;
    private boolean showCancelButton = false;
    /**
     * The enabled flag alone decides whether a button is shown. Its text is optional, and null
     * keeps the label defined in the layout.
     */
    private boolean negativeEnabled = false;
    private CharSequence negativeText = null;
    private boolean positiveEnabled = false;
    private CharSequence positiveText = null;
    /**
     * A later setShowProgress(false) undoes the value forced by setTransparentBackground(true).
     * That also drops the transparent window, because the window is changed only while this flag
     * is true.
     */
    private boolean showProgress = false;
    private boolean transparentBackground = false;
    private CustomDialogListener listener;
    /**
     * Set in onCreateDialog. It stays null if no dialog window was created, so the readers in this
     * class check for null.
     */
    private Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the framework attaches the returned view itself.
        View v =  inflater.inflate(R.layout.custom_dialog, container, false);

        ImageView iconImageView = v.findViewById(R.id.imageViewIcon_CustomDialog);
        ConstraintLayout constraintLayoutTextViews = v.findViewById(R.id.constraintLayoutTextViews_CustomDialog);
        CustomTextView message1TextView = v.findViewById(R.id.textViewMessage1_CustomDialog);
        CustomTextViewBold message2TextView = v.findViewById(R.id.textViewMessage2_CustomDialog);
        CustomTextView message3TextView = v.findViewById(R.id.textViewMessage3_CustomDialog);
        ImageButton cancelButton = v.findViewById(R.id.imageButtonCancel_CustomDialog);
        ConstraintLayout constraintLayoutButtons = v.findViewById(R.id.constraintLayoutButtonsProgressBar_CustomDialog);
        CustomButton negativeButton = v.findViewById(R.id.buttonNegative_CustomDialog);
        CustomButton positiveButton = v.findViewById(R.id.buttonPositive_CustomDialog);
        ProgressBar progressBar = v.findViewById(R.id.progressBar_CustomDialog);

        if (iconResId != 0) {
            iconImageView.setImageResource(iconResId);
        }
        else {
            iconImageView.setVisibility(View.GONE);
        }

        if (message1 == null && message2 == null && message3 == null){
            constraintLayoutTextViews.setVisibility(View.GONE);
        }
        else{
            if (message1 != null) {
                message1TextView.setText(message1);
            }
            else {
                message1TextView.setVisibility(View.GONE);
            }

            if (message2 != null) {
                message2TextView.setText(message2);
            }
            else {
                message2TextView.setVisibility(View.GONE);
            }

            if (message3 != null) {
                message3TextView.setText(message3);
            }
            else {
                message3TextView.setVisibility(View.GONE);
            }
        }

        // The listener is assigned only in onAttach(Context), so these click handlers rely on that
        // method having run first.
        if (showCancelButton) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onCancelClicked(CustomDialogFragment.this);
                }
            });
        }
        else {
            cancelButton.setEnabled(false); // TODO: check if necessary
            cancelButton.setVisibility(View.GONE);
        }

        // The button row also holds the progress bar. With both buttons off and progress on, the
        // row stays visible and shows only the spinner.
        if (!negativeEnabled && !positiveEnabled && !showProgress) {
            constraintLayoutButtons.setVisibility(View.GONE);
        }
        else {
            if (negativeEnabled) {
                if (negativeText != null) {
                    negativeButton.setText(negativeText);
                }
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onNegativeClicked(CustomDialogFragment.this);
                    }
                });
            }
            else {
                negativeButton.setEnabled(false); // TODO: check if necessary
                negativeButton.setVisibility(View.GONE);
            }

            if (positiveEnabled) {
                if (positiveText != null) {
                    positiveButton.setText(positiveText);
                }
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onPositiveClicked(CustomDialogFragment.this);
                    }
                });

            }
            else {
                positiveButton.setEnabled(false); // TODO: check if necessary
                positiveButton.setVisibility(View.GONE);
            }

            if (showProgress) {
                // Indeterminate because no progress value is ever supplied to the bar.
                progressBar.setIndeterminate(true);

                // The dialog is assigned only in onCreateDialog(Bundle). If that has not run yet,
                // the transparent background is skipped.
                if (transparentBackground) {
                    if (dialog!=null) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                }
            }
            else {
                progressBar.setVisibility(View.GONE);
            }

        }

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context itself is the listener, so it must be the activity (or other
            // context) that implements the interface.
            this.listener = (CustomDialogListener) context;
        }
        catch (ClassCastException e) {
            // Rethrowing keeps the exception type but puts the host's name and the required
            // interface in the message.
            throw new ClassCastException(context.toString()
                    + " must implement " + CustomDialogListener.class.getSimpleName());
        }
    }

    /**
     * The setters only store values. They take effect only if they are called before the view is
     * built in onCreateView(LayoutInflater, ViewGroup, Bundle).
     */
    public void setMessage1 (CharSequence message1) {
        this.message1 = message1;
    }

    /**
     * Passing false for negativeEnabled hides the button whatever text is given.
     */
    public void setNegativeButton(CharSequence negativeText, boolean negativeEnabled) {
        this.negativeText = negativeText;
        this.negativeEnabled = negativeEnabled;
    }

    public void setMessage2(CharSequence message2) {
        this.message2 = message2;
    }

    /**
     * Passing false for positiveEnabled hides the button, and positiveText is then ignored.
     */
    public void setPositiveButton(CharSequence positiveText, boolean positiveEnabled) {
        this.positiveText = positiveText;
        this.positiveEnabled = positiveEnabled;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Back presses are passed to the activity instead of closing the dialog.
        dialog = new Dialog(getActivity(), getTheme()) {

            @Override
            public void onBackPressed() {
                getActivity().onBackPressed();
            }
        };
        // Window features must be requested before content is set, and the framework sets the
        // fragment's view as content only after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window starts out not focusable and copies the system UI visibility of the
        // activity's window. Focusability is restored in onShow so the dialog can still take input.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        dialog.getWindow().getDecorView().setSystemUiVisibility(
                getActivity().getWindow().getDecorView().getSystemUiVisibility());

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                try {
                    // A NullPointerException from a missing window is swallowed, so showing the
                    // dialog does not throw here.
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
                catch (NullPointerException exception) {
                    // ignore
                }
            }
        });

        return dialog;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setMessage3(CharSequence message3) {
        this.message3 = message3;
    }

    @Override
    public void onDestroyView() {
        // When getRetainInstance() is true, the dismiss message is cleared before the superclass
        // onDestroyView() runs.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void setShowProgress(boolean isEnabled) {
        this.showProgress = isEnabled;
    }

    public void setTransparentBackground(boolean enabled) {
        this.transparentBackground = enabled;

        // Enabling forces showProgress on, because onCreateView applies transparency only in its
        // progress branch. Disabling leaves showProgress as it was.
        if (enabled) {
            showProgress = true;
        }
    }

    /**
     * Each callback gets the fragment, so the host can dismiss it or tell several dialogs apart.
     */
    public interface CustomDialogListener {
        void onCancelClicked(DialogFragment customDialogFragment);
        void onNegativeClicked(DialogFragment customDialogFragment);
        void onPositiveClicked(DialogFragment customDialogFragment);
    }
}
