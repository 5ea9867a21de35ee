/*
 * Holds a flat table of int view ids, one static field per name, with no methods. Fields are
 * listed in character-code name order, and their values rise along that order, though not by one
 * at each step. Most have constant initializers that javac copies into any class that reads them.
 * content and toolbar are left blank and set in the static initializer, so they are read from this
 * class at run time, which initializes it, and they cannot be used as switch case labels.
 */
package widget.support;

/**
 * 该类表示View的全局id。
 */
public final class ViewIds {
    /**
     * These initializers are constants, so callers hold their own copy of each number, and a value
     * edited here reaches them only after they are recompiled.
     */
    public static final int action0 = 2131230773;
    public static final int action_bar = 2131230774;
    public static final int action_bar_activity_content = 2131230775;
    public static final int action_bar_container = 2131230776;
    public static final int action_bar_root = 2131230777;
    public static final int action_bar_spinner = 2131230778;
    public static final int action_bar_subtitle = 2131230779;
    public static final int action_bar_title = 2131230780;
    public static final int action_container = 2131230781;
    public static final int action_context_bar = 2131230782;
    public static final int action_divider = 2131230783;
    public static final int action_image = 2131230784;
    public static final int action_menu_divider = 2131230785;
    public static final int action_menu_presenter = 2131230786;
    public static final int action_mode_bar = 2131230787;
    public static final int action_mode_bar_stub = 2131230788;
    public static final int action_mode_close_button = 2131230789;
    public static final int action_text = 2131230790;
    public static final int actions = 2131230791;
    public static final int activity_chooser_view_content = 2131230792;
    /**
     * Values jump here from 2131230792 to 2131230803, so no entry can be derived from the one
     * above it; each must be copied exactly.
     */
    public static final int add = 2131230803;
    public static final int alertTitle = 2131230813;
    public static final int always = 2131230817;
    public static final int beginning = 2131230838;
    public static final int bottom = 2131230842;
    public static final int buttonPanel = 2131230862;
    public static final int cancel_action = 2131230868;
    public static final int checkbox = 2131230897;
    public static final int chronometer = 2131230901;
    public static final int collapseActionView = 2131230921;
    /**
     * This is a blank final that gets its value only in the static block at the end; Java rejects
     * the class if that block assigns it zero times or twice.
     */
    public static final int content;
    /**
     * Its value is one above content's value, which the static block sets to 2131230934.
     */
    public static final int contentPanel = 2131230935;
    public static final int custom = 2131230965;
    public static final int customPanel = 2131230966;
    public static final int decor_content_parent = 2131230975;
    public static final int default_activity_button = 2131230976;
    public static final int disableHome = 2131230992;
    public static final int edit_query = 2131231001;
    public static final int end = 2131231005;
    public static final int end_padder = 2131231006;
    public static final int expand_activities_button = 2131231045;
    public static final int expanded_menu = 2131231047;
    public static final int home = 2131231112;
    public static final int homeAsUp = 2131231113;
    public static final int icon = 2131231232;
    public static final int icon_group = 2131231233;
    public static final int ifRoom = 2131231235;
    public static final int image = 2131231237;
    public static final int info = 2131231241;
    /**
     * line1 and line3 hold consecutive values, with no line2 between them.
     */
    public static final int line1 = 2131231266;
    public static final int line3 = 2131231267;
    public static final int listMode = 2131231273;
    public static final int list_item = 2131231274;
    public static final int media_actions = 2131231286;
    public static final int middle = 2131231302;
    public static final int multiply = 2131231325;
    public static final int never = 2131231328;
    public static final int none = 2131231334;
    public static final int normal = 2131231335;
    public static final int notification_background = 2131231347;
    public static final int notification_main_column = 2131231349;
    public static final int notification_main_column_container = 2131231350;
    public static final int parentPanel = 2131231370;
    public static final int progress_circular = 2131231396;
    public static final int progress_horizontal = 2131231397;
    public static final int radio = 2131231439;
    public static final int right_icon = 2131231501;
    public static final int right_side = 2131231502;
    public static final int screen = 2131231531;
    public static final int scrollIndicatorDown = 2131231533;
    public static final int scrollIndicatorUp = 2131231534;
    public static final int scrollView = 2131231535;
    public static final int search_badge = 2131231537;
    public static final int search_bar = 2131231538;
    public static final int search_button = 2131231539;
    public static final int search_close_btn = 2131231540;
    public static final int search_edit_frame = 2131231541;
    public static final int search_go_btn = 2131231542;
    public static final int search_mag_icon = 2131231543;
    public static final int search_plate = 2131231544;
    public static final int search_src_text = 2131231545;
    public static final int search_voice_btn = 2131231546;
    public static final int select_dialog_listview = 2131231551;
    public static final int shortcut = 2131231573;
    public static final int showCustom = 2131231574;
    public static final int showHome = 2131231575;
    public static final int showTitle = 2131231576;
    public static final int spacer = 2131231591;
    public static final int split_action_bar = 2131231600;
    public static final int src_atop = 2131231601;
    public static final int src_in = 2131231602;
    public static final int src_over = 2131231603;
    public static final int status_bar_latest_event_content = 2131231608;
    public static final int submenuarrow = 2131231745;
    public static final int submit_area = 2131231746;
    public static final int tabMode = 2131231762;
    public static final int text = 2131231877;
    public static final int text2 = 2131231878;
    public static final int textSpacerNoButtons = 2131231880;
    public static final int textSpacerNoTitle = 2131231881;
    public static final int time = 2131231898;
    public static final int title = 2131231903;
    /**
     * titleDividerNoCustom sits before title_template because D has a lower character code than
     * the underscore, so the list is in character-code order, not case-blind order.
     */
    public static final int titleDividerNoCustom = 2131231904;
    public static final int title_template = 2131231906;
    /**
     * This is blank like content; its value 2131231910, set below, falls between those of
     * title_template and top, so values keep rising in name order.
     */
    public static final int toolbar;
    public static final int top = 2131231927;
    public static final int topPanel = 2131231928;
    public static final int up = 2131231956;
    public static final int useLogo = 2131231957;
    public static final int withText = 2131232041;
    public static final int wrap_content = 2131232074;

    static {
        // Runs once at class initialization and gives the two blank finals their values; the
        // fields set here are not compile-time constants even though the numbers are.
        content = 2131230934;
        toolbar = 2131231910;
    }
}
