/*
 * Declares named int constants, one public static final field per name, for other code to refer to
 * by name instead of by raw number. Values rise strictly in declaration order, so all are
 * distinct. All but one are compile-time constants; activity_slide_in_from_bottom is a blank final
 * that gets its value in the static block when the class is initialized.
 */
package app.res;

public final class AnimResources {
    /**
     * Values run one step per field from 2130771968 here to 2130771979 at abc_tooltip_exit.
     */
    public static final int abc_fade_in = 2130771968;
    public static final int abc_fade_out = 2130771969;
    public static final int abc_grow_fade_in_from_bottom = 2130771970;
    public static final int abc_popup_enter = 2130771971;
    public static final int abc_popup_exit = 2130771972;
    public static final int abc_shrink_fade_out_from_bottom = 2130771973;
    public static final int abc_slide_in_bottom = 2130771974;
    public static final int abc_slide_in_top = 2130771975;
    public static final int abc_slide_out_bottom = 2130771976;
    public static final int abc_slide_out_top = 2130771977;
    public static final int abc_tooltip_enter = 2130771978;
    public static final int abc_tooltip_exit = 2130771979;
    /**
     * Blank final, so it is not a compile-time constant: other classes read it at run time instead
     * of having the number inlined, and it cannot be used as a switch case label.
     */
    public static final int activity_slide_in_from_bottom;
    public static final int activity_slide_in_from_right = 2130771981;
    public static final int activity_slide_out_from_bottom = 2130771982;
    public static final int activity_slide_out_from_left = 2130771983;
    public static final int btn_checkbox_to_checked_box_inner_merged_animation = 2130771984;
    public static final int btn_checkbox_to_checked_box_outer_merged_animation = 2130771985;
    public static final int btn_checkbox_to_checked_icon_null_animation = 2130771986;
    public static final int btn_checkbox_to_unchecked_box_inner_merged_animation = 2130771987;
    public static final int btn_checkbox_to_unchecked_check_path_merged_animation = 2130771988;
    public static final int btn_checkbox_to_unchecked_icon_null_animation = 2130771989;
    public static final int btn_radio_to_off_mtrl_dot_group_animation = 2130771990;
    public static final int btn_radio_to_off_mtrl_ring_outer_animation = 2130771991;
    public static final int btn_radio_to_off_mtrl_ring_outer_path_animation = 2130771992;
    public static final int btn_radio_to_on_mtrl_dot_group_animation = 2130771993;
    public static final int btn_radio_to_on_mtrl_ring_outer_animation = 2130771994;
    public static final int btn_radio_to_on_mtrl_ring_outer_path_animation = 2130771995;
    public static final int com_mixpanel_android_fade_in = 2130771996;
    public static final int com_mixpanel_android_fade_out = 2130771997;
    public static final int design_bottom_sheet_slide_in = 2130771998;
    public static final int design_bottom_sheet_slide_out = 2130771999;
    public static final int design_snackbar_in = 2130772000;
    public static final int design_snackbar_out = 2130772001;
    public static final int fab_scale_down = 2130772002;
    public static final int fab_scale_up = 2130772003;
    public static final int fab_slide_in_from_left = 2130772004;
    public static final int fab_slide_in_from_right = 2130772005;
    public static final int fab_slide_out_to_left = 2130772006;
    public static final int fab_slide_out_to_right = 2130772007;
    /**
     * Values jump here from 2130772007 to 2130772016, so the ids are ordered but not dense; never
     * derive one id by adding an offset to a neighbour's.
     */
    public static final int pop_enter_anim = 2130772016;
    public static final int pop_exit_anim = 2130772017;

    static {
        // 2130771980 sits between abc_tooltip_exit (2130771979) and activity_slide_in_from_right
        // (2130771981), keeping the ascending order; Java requires this blank final to be assigned
        // exactly once here, or the class does not compile.
        activity_slide_in_from_bottom = 2130771980;
    }
}
