/*
 * Declares named int constants, one public static final field per name, for other code to refer to
 * by name instead of by raw number. Values rise strictly in declaration order, so all are
 * distinct, but they come in runs separated by jumps. Most are compile-time constants. Four are
 * blank finals that get their values in the static block when the class is first initialized.
 */
package app.res;

public final class DrawableResources {
    /**
     * The first run is contiguous, one step per field across 86 fields, from 2131165193 here to
     * 2131165278 at abc_vector_test.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165193;
    public static final int abc_action_bar_item_background_material = 2131165194;
    public static final int abc_btn_borderless_material = 2131165195;
    public static final int abc_btn_check_material = 2131165196;
    public static final int abc_btn_check_material_anim = 2131165197;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165198;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131165199;
    public static final int abc_btn_colored_material = 2131165200;
    public static final int abc_btn_default_mtrl_shape = 2131165201;
    public static final int abc_btn_radio_material = 2131165202;
    public static final int abc_btn_radio_material_anim = 2131165203;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165204;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165205;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165206;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165207;
    public static final int abc_cab_background_internal_bg = 2131165208;
    public static final int abc_cab_background_top_material = 2131165209;
    public static final int abc_cab_background_top_mtrl_alpha = 2131165210;
    public static final int abc_control_background_material = 2131165211;
    public static final int abc_dialog_material_background = 2131165212;
    public static final int abc_edit_text_material = 2131165213;
    public static final int abc_ic_ab_back_material = 2131165214;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165215;
    public static final int abc_ic_clear_material = 2131165216;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165217;
    public static final int abc_ic_go_search_api_material = 2131165218;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165219;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165220;
    public static final int abc_ic_menu_overflow_material = 2131165221;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165222;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165223;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131165224;
    public static final int abc_ic_search_api_material = 2131165225;
    public static final int abc_ic_star_black_16dp = 2131165226;
    public static final int abc_ic_star_black_36dp = 2131165227;
    public static final int abc_ic_star_black_48dp = 2131165228;
    public static final int abc_ic_star_half_black_16dp = 2131165229;
    public static final int abc_ic_star_half_black_36dp = 2131165230;
    public static final int abc_ic_star_half_black_48dp = 2131165231;
    public static final int abc_ic_voice_search_api_material = 2131165232;
    public static final int abc_item_background_holo_dark = 2131165233;
    public static final int abc_item_background_holo_light = 2131165234;
    public static final int abc_list_divider_material = 2131165235;
    public static final int abc_list_divider_mtrl_alpha = 2131165236;
    public static final int abc_list_focused_holo = 2131165237;
    public static final int abc_list_longpressed_holo = 2131165238;
    public static final int abc_list_pressed_holo_dark = 2131165239;
    public static final int abc_list_pressed_holo_light = 2131165240;
    public static final int abc_list_selector_background_transition_holo_dark = 2131165241;
    public static final int abc_list_selector_background_transition_holo_light = 2131165242;
    public static final int abc_list_selector_disabled_holo_dark = 2131165243;
    public static final int abc_list_selector_disabled_holo_light = 2131165244;
    public static final int abc_list_selector_holo_dark = 2131165245;
    public static final int abc_list_selector_holo_light = 2131165246;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165247;
    public static final int abc_popup_background_mtrl_mult = 2131165248;
    public static final int abc_ratingbar_indicator_material = 2131165249;
    public static final int abc_ratingbar_material = 2131165250;
    public static final int abc_ratingbar_small_material = 2131165251;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165252;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165253;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165254;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131165255;
    public static final int abc_scrubber_track_mtrl_alpha = 2131165256;
    public static final int abc_seekbar_thumb_material = 2131165257;
    public static final int abc_seekbar_tick_mark_material = 2131165258;
    public static final int abc_seekbar_track_material = 2131165259;
    public static final int abc_spinner_mtrl_am_alpha = 2131165260;
    public static final int abc_spinner_textfield_background_material = 2131165261;
    public static final int abc_switch_thumb_material = 2131165262;
    public static final int abc_switch_track_mtrl_alpha = 2131165263;
    public static final int abc_tab_indicator_material = 2131165264;
    public static final int abc_tab_indicator_mtrl_alpha = 2131165265;
    public static final int abc_text_cursor_material = 2131165266;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131165267;
    public static final int abc_text_select_handle_left_mtrl_light = 2131165268;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165269;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131165270;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131165271;
    public static final int abc_text_select_handle_right_mtrl_light = 2131165272;
    public static final int abc_textfield_activated_mtrl_alpha = 2131165273;
    public static final int abc_textfield_default_mtrl_alpha = 2131165274;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165275;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131165276;
    public static final int abc_textfield_search_material = 2131165277;
    public static final int abc_vector_test = 2131165278;
    /**
     * Blank final, so its value is fixed only when the static block runs; unlike its neighbours it
     * is not inlined into other classes and cannot serve as a switch case label.
     */
    public static final int audio_pause;
    /**
     * Its value, 2131165284, is one above the 2131165283 that the static block gives audio_pause,
     * so the run from audio_pause through avd_show_password stays contiguous up to 2131165292.
     */
    public static final int audio_pause_simple = 2131165284;
    public static final int audio_player_border = 2131165285;
    public static final int audio_progress = 2131165286;
    /**
     * Also set in the static block, to 2131165287, between audio_progress (2131165286) and
     * audio_resume_simple (2131165288).
     */
    public static final int audio_resume;
    public static final int audio_resume_simple = 2131165288;
    /**
     * Set in the static block to 2131165289, keeping the order audio_resume_simple 2131165288,
     * audio_start 2131165289, audio_start_simple 2131165290.
     */
    public static final int audio_start;
    public static final int audio_start_simple = 2131165290;
    public static final int avd_hide_password = 2131165291;
    public static final int avd_show_password = 2131165292;
    /**
     * Values jump here from 2131165292 to 2131165296, so the ids are ordered but not dense; never
     * compute one id by adding an offset to another.
     */
    public static final int bg_edit_text_material = 2131165296;
    public static final int bg_grey_radius_5 = 2131165297;
    /**
     * The next contiguous run covers the eight btn_ fields, 2131165329 through 2131165336.
     */
    public static final int btn_checkbox_checked_mtrl = 2131165329;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165330;
    public static final int btn_checkbox_unchecked_mtrl = 2131165331;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165332;
    public static final int btn_radio_off_mtrl = 2131165333;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131165334;
    public static final int btn_radio_on_mtrl = 2131165335;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131165336;
    /**
     * The following 41 fields share one name prefix and run without a gap from 2131165349 to
     * 2131165389.
     */
    public static final int com_mixpanel_android_arrowleft = 2131165349;
    public static final int com_mixpanel_android_arrowleft_faded = 2131165350;
    public static final int com_mixpanel_android_arrowleft_insets = 2131165351;
    public static final int com_mixpanel_android_arrowleft_states = 2131165352;
    public static final int com_mixpanel_android_arrowright = 2131165353;
    public static final int com_mixpanel_android_arrowright_faded = 2131165354;
    public static final int com_mixpanel_android_arrowright_insets = 2131165355;
    public static final int com_mixpanel_android_arrowright_states = 2131165356;
    public static final int com_mixpanel_android_checkmark = 2131165357;
    public static final int com_mixpanel_android_checkmark_states = 2131165358;
    public static final int com_mixpanel_android_choice_first_states = 2131165359;
    public static final int com_mixpanel_android_choice_last_states = 2131165360;
    public static final int com_mixpanel_android_choice_middle_states = 2131165361;
    public static final int com_mixpanel_android_close = 2131165362;
    public static final int com_mixpanel_android_close_new = 2131165363;
    public static final int com_mixpanel_android_ic_bell = 2131165364;
    public static final int com_mixpanel_android_ic_clipboard_checkmark = 2131165365;
    public static final int com_mixpanel_android_ic_coin = 2131165366;
    public static final int com_mixpanel_android_ic_flag = 2131165367;
    public static final int com_mixpanel_android_ic_gear = 2131165368;
    public static final int com_mixpanel_android_ic_inbox = 2131165369;
    public static final int com_mixpanel_android_ic_megaphone = 2131165370;
    public static final int com_mixpanel_android_ic_phone = 2131165371;
    public static final int com_mixpanel_android_ic_rocket = 2131165372;
    public static final int com_mixpanel_android_ic_sale_tag = 2131165373;
    public static final int com_mixpanel_android_ic_sync = 2131165374;
    public static final int com_mixpanel_android_ic_trophy = 2131165375;
    public static final int com_mixpanel_android_ic_vip = 2131165376;
    public static final int com_mixpanel_android_ic_warning = 2131165377;
    public static final int com_mixpanel_android_logo = 2131165378;
    public static final int com_mixpanel_android_mini_inapp_rounded = 2131165379;
    public static final int com_mixpanel_android_nocolor_list = 2131165380;
    public static final int com_mixpanel_android_rounded_bottom = 2131165381;
    public static final int com_mixpanel_android_rounded_bottom_selected = 2131165382;
    public static final int com_mixpanel_android_rounded_top = 2131165383;
    public static final int com_mixpanel_android_rounded_top_selected = 2131165384;
    public static final int com_mixpanel_android_square = 2131165385;
    public static final int com_mixpanel_android_square_dropshadow = 2131165386;
    public static final int com_mixpanel_android_square_nodropshadow = 2131165387;
    public static final int com_mixpanel_android_square_selected = 2131165388;
    public static final int com_mixpanel_android_text_answer_border = 2131165389;
    /**
     * After 2131165389 the sequence resumes at 2131165392 and runs to 2131165397 across the six
     * design_ fields.
     */
    public static final int design_bottom_navigation_item_background = 2131165392;
    public static final int design_fab_background = 2131165393;
    public static final int design_ic_visibility = 2131165394;
    public static final int design_ic_visibility_off = 2131165395;
    public static final int design_password_eye = 2131165396;
    public static final int design_snackbar_background = 2131165397;
    /**
     * A two-value run, 2131165400 and 2131165401.
     */
    public static final int edit_text_input = 2131165400;
    public static final int edit_text_input_unfocused = 2131165401;
    /**
     * fab_add (2131165410) and grey_button_shape (2131165411) are adjacent; the four fields after
     * them continue at 2131165422 through 2131165425.
     */
    public static final int fab_add = 2131165410;
    public static final int grey_button_shape = 2131165411;
    public static final int homework_switch_thumb = 2131165422;
    public static final int homework_switch_track = 2131165423;
    public static final int hw_status_finished = 2131165424;
    public static final int hw_status_unfinished = 2131165425;
    /**
     * From here the ic_ fields come in short runs separated by jumps; for example 2131165430 is
     * followed by 2131165435 for ic_card and then 2131165440.
     */
    public static final int ic_arrow_back_black_24dp = 2131165429;
    public static final int ic_arrow_drop_down_white_24dp = 2131165430;
    public static final int ic_card = 2131165435;
    public static final int ic_check_white_18dp = 2131165440;
    public static final int ic_empty_dracula = 2131165450;
    public static final int ic_empty_zhihu = 2131165451;
    public static final int ic_filter = 2131165452;
    public static final int ic_filter_full = 2131165453;
    public static final int ic_gif = 2131165455;
    public static final int ic_gou = 2131165456;
    /**
     * Three consecutive values, 2131165488 to 2131165490.
     */
    public static final int ic_mtrl_chip_checked_black = 2131165488;
    public static final int ic_mtrl_chip_checked_circle = 2131165489;
    public static final int ic_mtrl_chip_close_circle = 2131165490;
    /**
     * Seven consecutive values from 2131165496 to 2131165502, then a jump to 2131165519 for
     * ic_setting.
     */
    public static final int ic_photo_camera_white_24dp = 2131165496;
    public static final int ic_play_circle_outline_white_48dp = 2131165497;
    public static final int ic_preview_radio_off = 2131165498;
    public static final int ic_preview_radio_on = 2131165499;
    public static final int ic_profile_notice = 2131165500;
    public static final int ic_profile_support = 2131165501;
    public static final int ic_profile_user = 2131165502;
    public static final int ic_setting = 2131165519;
    public static final int ic_upload = 2131165530;
    /**
     * The three icon_ fields run from 2131165538 to 2131165540.
     */
    public static final int icon_have_done = 2131165538;
    public static final int icon_microphone_normal = 2131165539;
    public static final int icon_microphone_recoding = 2131165540;
    /**
     * A lone value: the next field is 2131165610, sixteen above this 2131165594.
     */
    public static final int layer_recording_animation = 2131165594;
    /**
     * mtrl_tabs_default_indicator through orange_button_shape form one unbroken run of 15 values,
     * 2131165610 to 2131165624.
     */
    public static final int mtrl_tabs_default_indicator = 2131165610;
    public static final int navigation_empty_icon = 2131165611;
    public static final int notification_action_background = 2131165612;
    public static final int notification_bg = 2131165613;
    public static final int notification_bg_low = 2131165614;
    public static final int notification_bg_low_normal = 2131165615;
    public static final int notification_bg_low_pressed = 2131165616;
    public static final int notification_bg_normal = 2131165617;
    public static final int notification_bg_normal_pressed = 2131165618;
    public static final int notification_icon_background = 2131165619;
    public static final int notification_template_icon_bg = 2131165620;
    public static final int notification_template_icon_low_bg = 2131165621;
    public static final int notification_tile_bg = 2131165622;
    public static final int notify_panel_notification_icon_bg = 2131165623;
    public static final int orange_button_shape = 2131165624;
    /**
     * 2131165662 and 2131165663 are adjacent; submit_button_sharp then skips to 2131165667.
     */
    public static final int shape_window_background = 2131165662;
    public static final int splash = 2131165663;
    public static final int submit_button_sharp = 2131165667;
    /**
     * Blank final set to 2131165672 in the static block, one below
     * tableview_divider_insert_left_10 at 2131165673, which starts the run through 2131165675.
     */
    public static final int tableview_divider;
    public static final int tableview_divider_insert_left_10 = 2131165673;
    public static final int tableview_divider_insert_left_21 = 2131165674;
    public static final int teacher_homework_item_secondary_status_unfinished = 2131165675;
    /**
     * The last two pairs, 2131165688 to 2131165689 and 2131165691 to 2131165692, end the ascending
     * sequence; 2131165692 is the largest value in the class.
     */
    public static final int tooltip_frame_dark = 2131165688;
    public static final int tooltip_frame_light = 2131165689;
    public static final int user_table_row = 2131165691;
    public static final int user_table_row_right = 2131165692;

    static {
        // Java requires each blank final above to be assigned exactly once in a static
        // initializer; dropping any of these four assignments, or adding a second, is a compile
        // error.
        audio_pause = 2131165283;
        audio_resume = 2131165287;
        audio_start = 2131165289;
        // These assignments run when the class is initialized, which a first read of any of these
        // four fields triggers, because they are not constants the compiler can fold into the
        // reading code.
        tableview_divider = 2131165672;
    }
}
