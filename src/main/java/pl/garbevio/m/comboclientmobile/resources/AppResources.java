/*
 * Collects int constants under fixed names in one nested holder, StringResources, with no methods
 * or state beyond them. Each field is a static final int set by a literal, which makes it a
 * compile-time constant. javac copies such a value into every class that reads it, so a changed
 * value only takes effect in callers once they are recompiled. Because they are constants, they
 * can also serve as switch case labels.
 */
package pl.garbevio.m.comboclientmobile.resources;

/**
 * Final and made only of a static nested class, so it is used through that class and can never be
 * extended.
 */
public final class AppResources {

    /**
     * Fields are listed in name order and their values rise strictly with that order, so no two
     * names share a value and a switch over them has no colliding cases.
     */
    public static final class StringResources {

        /**
         * This run is contiguous: 29 names go from 2131689476 up to 2131689504, and 2131689504
         * minus 2131689476 is 28, one step per following entry.
         */
        public static final int abc_action_bar_home_description = 2131689476;
        public static final int abc_action_bar_up_description = 2131689477;
        public static final int abc_action_menu_overflow_description = 2131689478;
        public static final int abc_action_mode_done = 2131689479;
        public static final int abc_activity_chooser_view_see_all = 2131689480;
        public static final int abc_activitychooserview_choose_application = 2131689481;
        public static final int abc_capital_off = 2131689482;
        public static final int abc_capital_on = 2131689483;
        public static final int abc_font_family_body_1_material = 2131689484;
        public static final int abc_font_family_body_2_material = 2131689485;
        public static final int abc_font_family_button_material = 2131689486;
        public static final int abc_font_family_caption_material = 2131689487;
        public static final int abc_font_family_display_1_material = 2131689488;
        public static final int abc_font_family_display_2_material = 2131689489;
        public static final int abc_font_family_display_3_material = 2131689490;
        public static final int abc_font_family_display_4_material = 2131689491;
        public static final int abc_font_family_headline_material = 2131689492;
        public static final int abc_font_family_menu_material = 2131689493;
        public static final int abc_font_family_subhead_material = 2131689494;
        public static final int abc_font_family_title_material = 2131689495;
        public static final int abc_search_hint = 2131689496;
        public static final int abc_searchview_description_clear = 2131689497;
        public static final int abc_searchview_description_query = 2131689498;
        public static final int abc_searchview_description_search = 2131689499;
        public static final int abc_searchview_description_submit = 2131689500;
        public static final int abc_searchview_description_voice = 2131689501;
        public static final int abc_shareactionprovider_share_with = 2131689502;
        public static final int abc_shareactionprovider_share_with_application = 2131689503;
        public static final int abc_toolbar_collapse_description = 2131689504;
        /**
         * The values are not contiguous overall; here the sequence jumps by 12, from 2131689504 to
         * 2131689516, so a value cannot be worked out from its position in the list.
         */
        public static final int account_activation_failed = 2131689516;

        public static final int alarm_archiving_error = 2131689538;
        public static final int alarm_confirmation_error = 2131689539;
        /**
         * alarm_confirmation_error at 2131689539 and this entry at 2131689543 show a gap of four
         * even between neighbours.
         */
        public static final int alert_was_archived = 2131689543;

        /**
         * The 17 entries with this prefix are contiguous again, running from 2131689697 to
         * 2131689713.
         */
        public static final int common_google_play_services_enable_button = 2131689697;
        public static final int common_google_play_services_enable_text = 2131689698;
        public static final int common_google_play_services_enable_title = 2131689699;
        public static final int common_google_play_services_install_button = 2131689700;
        public static final int common_google_play_services_install_text = 2131689701;
        public static final int common_google_play_services_install_title = 2131689702;
        public static final int common_google_play_services_notification_ticker = 2131689703;
        public static final int common_google_play_services_unknown_issue = 2131689704;
        public static final int common_google_play_services_unsupported_text = 2131689705;
        public static final int common_google_play_services_update_button = 2131689706;
        public static final int common_google_play_services_update_text = 2131689707;
        public static final int common_google_play_services_update_title = 2131689708;
        public static final int common_google_play_services_updating_text = 2131689709;
        public static final int common_google_play_services_wear_update_text = 2131689710;
        public static final int common_open_on_phone = 2131689711;
        public static final int common_signin_button_text = 2131689712;
        public static final int common_signin_button_text_long = 2131689713;

        /**
         * The rising order continues from here, mostly with gaps between neighbours, as with this
         * entry at 2131689751 and data_send_command_failed at 2131689753.
         */
        public static final int data_loading_failed = 2131689751;
        public static final int data_send_command_failed = 2131689753;
        public static final int error_account_inactive = 2131689817;

        public static final int error_bluetooth = 2131689822;
        public static final int error_connection = 2131689824;
        public static final int error_enc_key = 2131689828;

        public static final int error_input_map = 2131689830;
        public static final int error_payu = 2131689840;

        public static final int error_payu_loading = 2131689841;
        public static final int error_server_unknown = 2131689843;
        public static final int error_system_internal = 2131689845;
        public static final int error_unknown = 2131689846;

        /**
         * high_acceleration through high_side_forces form a run of five consecutive values,
         * 2131689899 to 2131689903, before ignition jumps to 2131689917.
         */
        public static final int high_acceleration = 2131689899;
        public static final int high_braking = 2131689900;
        public static final int high_bumps = 2131689901;

        public static final int high_rota = 2131689902;
        public static final int high_side_forces = 2131689903;
        public static final int ignition = 2131689917;
        public static final int login_failed = 2131689979;

        public static final int no_error = 2131690045;
        public static final int notifications_loading_failed = 2131690081;
        public static final int obj_last_rec_data_loading_failed = 2131690093;
        public static final int obj_rules_loading_failed = 2131690097;
        public static final int obj_rules_setting_failed = 2131690098;
        public static final int objs_loading_failed = 2131690105;

        public static final int place_autocomplete_clear_button = 2131690182;
        public static final int place_autocomplete_search_hint = 2131690183;

        public static final int registration_failed = 2131690202;
        public static final int registration_for_notification_failed = 2131690203;

        public static final int rule_adding_failed = 2131690256;
        public static final int rule_loading_failed = 2131690259;

        public static final int rule_removing_failed = 2131690262;
        public static final int rule_updating_failed = 2131690266;
        public static final int rules_loading_failed = 2131690268;

        public static final int search_menu_title = 2131690276;
        public static final int sensorbin_ignition_off = 2131690292;
        public static final int set_my_obj_failed = 2131690311;
        public static final int shipment_removing_failed = 2131690316;
        public static final int shipments_adding_failed = 2131690318;
        public static final int shipments_loading_failed = 2131690319;
        public static final int shipments_summary_loading_failed = 2131690320;

        /**
         * The three speed_alarm entries are consecutive at 2131690330 to 2131690332, and speeding
         * sorts after them at 2131690335.
         */
        public static final int speed_alarm_disable_error = 2131690330;
        public static final int speed_alarm_enable_error = 2131690331;
        public static final int speed_alarm_update_error = 2131690332;
        public static final int speeding = 2131690335;
        public static final int status_bar_notification_info_overflow = 2131690363;
        public static final int stops_and_realizations = 2131690371;
        /**
         * Last in name order, so it holds the largest value here, 2131690436; a new field given an
         * existing value would break the distinct values a switch relies on.
         */
        public static final int unregistration_for_notification_failed = 2131690436;
    }
}
