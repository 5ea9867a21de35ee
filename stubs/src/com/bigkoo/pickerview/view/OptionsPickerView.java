// Stand-in for the Android-PickerView library (not served): only the members this app calls.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnDismissListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

/**
 * A picker of one to three columns of options (one NumberPicker per list given to setNPicker),
 * shown in a dialog with a cancel and a submit button. Submit reports the chosen rows to the
 * OnOptionsSelectListener and closes the picker; cancel only closes it.
 */
public class OptionsPickerView<T> {

    private final Context context;
    private final OnOptionsSelectListener optionsSelectListener;
    private final boolean[] cyclic;
    private final boolean isDialog;
    private final String cancelText;
    private final String submitText;
    private final Integer cancelColor;
    private final Integer submitColor;
    private final int[] selected;
    private final NumberPicker[] pickers = new NumberPicker[3];
    private List<T> options1;
    private List<T> options2;
    private List<T> options3;
    private OnDismissListener onDismissListener;
    private Dialog dialog;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, boolean cyclic1, boolean cyclic2,
                             boolean cyclic3, boolean isDialog, String cancelText, String submitText,
                             Integer cancelColor, Integer submitColor, int option1, int option2, int option3) {
        this.context = context;
        this.optionsSelectListener = listener;
        this.cyclic = new boolean[]{cyclic1, cyclic2, cyclic3};
        this.isDialog = isDialog;
        this.cancelText = cancelText;
        this.submitText = submitText;
        this.cancelColor = cancelColor;
        this.submitColor = submitColor;
        this.selected = new int[]{option1, option2, option3};
    }

    /**
     * The options of each column, unlinked; a null list leaves that column out.
     */
    public void setNPicker(List<T> options1, List<T> options2, List<T> options3) {
        this.options1 = options1;
        this.options2 = options2;
        this.options3 = options3;
        dialog = null;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    public void show() {
        if (dialog == null) {
            dialog = createDialog();
        }
        List<?>[] columns = {options1, options2, options3};
        for (int i = 0; i < 3; i++) {
            if (pickers[i] != null) {
                pickers[i].setValue(Math.max(0, Math.min(selected[i], columns[i].size() - 1)));
            }
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private Dialog createDialog() {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(context);
        cancel.setText(cancelText);
        if (cancelColor != null) {
            cancel.setTextColor(cancelColor);
        }
        final Button submit = new Button(context);
        submit.setText(submitText);
        if (submitColor != null) {
            submit.setTextColor(submitColor);
        }
        View space = new View(context);
        bar.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(space, new LinearLayout.LayoutParams(0, 1, 1f));
        bar.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout columnsLayout = new LinearLayout(context);
        columnsLayout.setOrientation(LinearLayout.HORIZONTAL);
        List<?>[] columns = {options1, options2, options3};
        for (int i = 0; i < 3; i++) {
            pickers[i] = null;
            if (columns[i] == null || columns[i].isEmpty()) {
                continue;
            }
            // Each column is a platform NumberPicker in this stub, while the library draws its own
            // WheelView, so the look and the scrolling differ from the real picker.
            NumberPicker picker = new NumberPicker(context);
            String[] labels = new String[columns[i].size()];
            for (int j = 0; j < labels.length; j++) {
                // Labels come from String.valueOf, that is toString, for every item; the library's
                // wheel shows getPickerViewText() for items that implement its IPickerViewData.
                labels[j] = String.valueOf(columns[i].get(j));
            }
            picker.setMinValue(0);
            picker.setMaxValue(labels.length - 1);
            picker.setDisplayedValues(labels);
            picker.setWrapSelectorWheel(cyclic[i]);
            picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            pickers[i] = picker;
            columnsLayout.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(columnsLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final Dialog result = new Dialog(context);
        result.requestWindowFeature(Window.FEATURE_NO_TITLE);
        result.setContentView(root);
        result.setCanceledOnTouchOutside(true);
        Window window = result.getWindow();
        // With isDialog false this stub still opens a Dialog, only pinned to the bottom at full
        // width; the library instead adds the picker's view to the activity's decor view and uses
        // a Dialog only when isDialog is true.
        if (window != null && !isDialog) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < 3; i++) {
                    selected[i] = pickers[i] != null ? pickers[i].getValue() : 0;
                }
                if (optionsSelectListener != null) {
                    optionsSelectListener.onOptionsSelect(selected[0], selected[1], selected[2], submit);
                }
                result.dismiss();
            }
        });
        result.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(OptionsPickerView.this);
                }
            }
        });
        return result;
    }
}
