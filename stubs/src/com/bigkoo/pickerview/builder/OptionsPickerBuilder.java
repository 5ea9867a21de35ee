// Stand-in for the Android-PickerView library (not served): only the members this app calls.
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

/**
 * Collects the settings of an options picker; build() makes the picker.
 */
public class OptionsPickerBuilder {

    final Context context;
    final OnOptionsSelectListener optionsSelectListener;
    boolean cyclic1 = false;
    boolean cyclic2 = false;
    boolean cyclic3 = false;
    boolean isDialog = false;
    String cancelText = "Cancel";
    String submitText = "OK";
    Integer cancelColor;
    Integer submitColor;
    int option1 = 0;
    int option2 = 0;
    int option3 = 0;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.optionsSelectListener = listener;
    }

    /**
     * Whether each column wraps around from its last row to its first.
     */
    public OptionsPickerBuilder setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
        this.cyclic1 = cyclic1;
        this.cyclic2 = cyclic2;
        this.cyclic3 = cyclic3;
        return this;
    }

    /**
     * true shows the picker as a dialog in the middle of the screen, false at the bottom.
     */
    public OptionsPickerBuilder isDialog(boolean isDialog) {
        this.isDialog = isDialog;
        return this;
    }

    public OptionsPickerBuilder setCancelText(String text) {
        this.cancelText = text;
        return this;
    }

    public OptionsPickerBuilder setSubmitText(String text) {
        this.submitText = text;
        return this;
    }

    public OptionsPickerBuilder setCancelColor(int color) {
        this.cancelColor = color;
        return this;
    }

    public OptionsPickerBuilder setSubmitColor(int color) {
        this.submitColor = color;
        return this;
    }

    /**
     * The rows selected when the picker first shows.
     */
    public OptionsPickerBuilder setSelectOptions(int option1) {
        this.option1 = option1;
        return this;
    }

    public OptionsPickerBuilder setSelectOptions(int option1, int option2) {
        this.option1 = option1;
        this.option2 = option2;
        return this;
    }

    public <T> OptionsPickerView<T> build() {
        // There is no setter for option3 here, so the third column always opens on row 0; the
        // library also offers a three-argument setSelectOptions.
        return new OptionsPickerView<>(context, optionsSelectListener, cyclic1, cyclic2, cyclic3, isDialog,
                cancelText, submitText, cancelColor, submitColor, option1, option2, option3);
    }
}
