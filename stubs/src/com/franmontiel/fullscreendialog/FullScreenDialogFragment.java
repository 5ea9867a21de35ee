// Stand-in for the FullScreenDialog library (com.franmontiel.fullscreendialog, not served): only the members this app calls.
package com.franmontiel.fullscreendialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A dialog that fills the screen: a toolbar with the title and a close button, and below it the
 * content fragment (created from its class with the given arguments).
 */
public class FullScreenDialogFragment extends DialogFragment {

    private static final String KEY_TITLE = "FullScreenDialogFragment.title";
    private static final String KEY_CONTENT_CLASS = "FullScreenDialogFragment.contentClass";
    private static final String KEY_CONTENT_ARGUMENTS = "FullScreenDialogFragment.contentArguments";
    private static final String CONTENT_TAG = "FullScreenDialogFragment.content";

    public static class Builder {
        private final Context context;
        private String title;
        private Class<? extends Fragment> contentClass;
        private Bundle contentArguments;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(Class<? extends Fragment> contentClass, Bundle contentArguments) {
            this.contentClass = contentClass;
            this.contentArguments = contentArguments;
            return this;
        }

        public FullScreenDialogFragment build() {
            Bundle args = new Bundle();
            args.putString(KEY_TITLE, title);
            args.putString(KEY_CONTENT_CLASS, contentClass.getName());
            args.putBundle(KEY_CONTENT_ARGUMENTS, contentArguments);
            FullScreenDialogFragment fragment = new FullScreenDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        Bundle args = requireArguments();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(context);
        toolbar.setTitle(args.getString(KEY_TITLE));
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout contentContainer = new FrameLayout(context);
        contentContainer.setId(View.generateViewId());
        root.addView(contentContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        if (savedInstanceState == null) {
            Fragment content = getChildFragmentManager().getFragmentFactory()
                    .instantiate(context.getClassLoader(), args.getString(KEY_CONTENT_CLASS));
            content.setArguments(args.getBundle(KEY_CONTENT_ARGUMENTS));
            getChildFragmentManager().beginTransaction()
                    .add(contentContainer.getId(), content, CONTENT_TAG)
                    .commitNow();
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
