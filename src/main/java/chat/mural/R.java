package chat.mural;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int mural_cream = 0x7f06004d;

    public static int sayni_icon_background = 0x7f06005a;
  }

  public static final class drawable {
    private drawable() {}

    public static int google_sign_in = 0x7f080076;

    public static int google_signin_g = 0x7f080077;

    public static int ic_sayni_foreground = 0x7f080080;

    public static int ic_sayni_monochrome = 0x7f080081;

    public static int ic_voice_notification = 0x7f080082;

    public static int mural_launch_background = 0x7f080083;

    public static int mural_launch_empty = 0x7f080084;

    public static int sayni_logo = 0x7f080092;

    public static int sayni_talk_orb = 0x7f080093;
  }

  public static final class font {
    private font() {}

    public static int nunito = 0x7f090000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_sayni = 0x7f0e0000;
  }

  public static final class plurals {
    private plurals() {}

    public static int history_passages_count = 0x7f0f0000;

    public static int minute_purchases_pack_minutes = 0x7f0f0001;

    public static int words_independent_uses = 0x7f0f0002;
  }

  public static final class raw {
    private raw() {}

    public static int connection_ringback = 0x7f100002;

    public static int interface_ja = 0x7f100003;

    public static int interface_ko = 0x7f100004;
  }

  public static final class string {
    private string() {}

    public static int account_add_minutes = 0x7f11001b;

    public static int account_agreement = 0x7f11001c;

    public static int account_back_to_talk = 0x7f11001d;

    public static int account_connected = 0x7f11001e;

    public static int account_continue_guest = 0x7f11001f;

    public static int account_delete = 0x7f110020;

    public static int account_delete_action = 0x7f110021;

    public static int account_delete_detail = 0x7f110022;

    public static int account_deleted = 0x7f110023;

    public static int account_deletion_copy_email = 0x7f110024;

    public static int account_deletion_draft_detail = 0x7f110025;

    public static int account_deletion_email = 0x7f110026;

    public static int account_deletion_email_copied = 0x7f110027;

    public static int account_deletion_open_failed = 0x7f110028;

    public static int account_deletion_support_detail = 0x7f110029;

    public static int account_deletion_web = 0x7f11002a;

    public static int account_email_back = 0x7f11002b;

    public static int account_error_apple = 0x7f11002c;

    public static int account_error_billing = 0x7f11002d;

    public static int account_error_connection = 0x7f11002e;

    public static int account_error_expired = 0x7f11002f;

    public static int account_error_google = 0x7f110030;

    public static int account_error_response = 0x7f110031;

    public static int account_error_storage = 0x7f110032;

    public static int account_google = 0x7f110033;

    public static int account_interface_locale = 0x7f110034;

    public static int account_intro = 0x7f110035;

    public static int account_local_data = 0x7f110036;

    public static int account_mural_minutes = 0x7f110037;

    public static int account_not_ready = 0x7f110038;

    public static int account_other_sign_in = 0x7f110039;

    public static int account_provider_google = 0x7f11003a;

    public static int account_refresh = 0x7f11003b;

    public static int account_request_deletion = 0x7f11003c;

    public static int account_same_account_required = 0x7f11003d;

    public static int account_sign_out = 0x7f11003e;

    public static int account_sign_out_detail = 0x7f11003f;

    public static int account_signed_out_locally = 0x7f110040;

    public static int account_time_label = 0x7f110041;

    public static int account_time_remaining_description = 0x7f110042;

    public static int account_time_remaining_format = 0x7f110043;

    public static int account_time_unavailable = 0x7f110044;

    public static int account_time_updates = 0x7f110045;

    public static int account_title = 0x7f110046;

    public static int account_welcome = 0x7f110047;

    public static int app_name = 0x7f11004b;

    public static int common_cancel = 0x7f110056;

    public static int common_close = 0x7f110057;

    public static int common_contact_support = 0x7f110058;

    public static int common_delete = 0x7f110059;

    public static int common_ok = 0x7f110069;

    public static int common_operation_failed = 0x7f11006b;

    public static int common_privacy_policy = 0x7f11006c;

    public static int common_save = 0x7f11006d;

    public static int common_terms_of_use = 0x7f110070;

    public static int consent_adult_confirmation = 0x7f110072;

    public static int consent_agree_button = 0x7f110073;

    public static int consent_ai_summary = 0x7f110074;

    public static int consent_decline_button = 0x7f110075;

    public static int consent_local_storage_note = 0x7f110076;

    public static int consent_privacy_policy_link = 0x7f110077;

    public static int consent_title = 0x7f110078;

    public static int demo_account = 0x7f11007c;

    public static int demo_invalid_credentials = 0x7f11007d;

    public static int demo_password = 0x7f11007e;

    public static int demo_rate_limit = 0x7f11007f;

    public static int demo_sign_in = 0x7f110080;

    public static int demo_username = 0x7f110081;

    public static int email_add_password = 0x7f110083;

    public static int email_address = 0x7f110084;

    public static int email_continue = 0x7f110085;

    public static int email_continue_entry = 0x7f110086;

    public static int email_continue_hint = 0x7f110087;

    public static int email_exists = 0x7f110088;

    public static int email_forgot_password = 0x7f110089;

    public static int email_invalid_address = 0x7f11008a;

    public static int email_invalid_credentials = 0x7f11008b;

    public static int email_password = 0x7f11008c;

    public static int email_password_hint = 0x7f11008d;

    public static int email_register = 0x7f11008e;

    public static int email_register_entry = 0x7f11008f;

    public static int email_sign_in = 0x7f110090;

    public static int email_signed_in = 0x7f110091;

    public static int email_switch_login = 0x7f110092;

    public static int email_switch_register = 0x7f110093;

    public static int error_accept_ai_consent = 0x7f110094;

    public static int error_backup_too_large = 0x7f110095;

    public static int error_dialog_title = 0x7f110096;

    public static int error_file_open_failed = 0x7f110097;

    public static int error_find_topic_failed = 0x7f110098;

    public static int error_go_to_settings = 0x7f110099;

    public static int error_guest_secure_storage_unavailable = 0x7f11009a;

    public static int error_help_failed = 0x7f11009b;

    public static int error_http_401 = 0x7f11009c;

    public static int error_http_403_404 = 0x7f11009d;

    public static int error_http_429 = 0x7f11009e;

    public static int error_http_generic = 0x7f11009f;

    public static int error_import_failed = 0x7f1100a0;

    public static int error_incomplete_response = 0x7f1100a1;

    public static int error_key_delete_failed = 0x7f1100a2;

    public static int error_key_invalid = 0x7f1100a3;

    public static int error_key_remove = 0x7f1100a4;

    public static int error_key_save = 0x7f1100a5;

    public static int error_key_save_failed = 0x7f1100a6;

    public static int error_local_history_unavailable = 0x7f1100a7;

    public static int error_lookup_word_failed = 0x7f1100a8;

    public static int error_missing_key = 0x7f1100a9;

    public static int error_provider_credit_exhausted = 0x7f1100aa;

    public static int error_provider_quota = 0x7f1100ab;

    public static int error_provider_reference = 0x7f1100ac;

    public static int error_provider_request = 0x7f1100ad;

    public static int error_provider_spend_limit = 0x7f1100ae;

    public static int error_provider_unavailable = 0x7f1100af;

    public static int error_provider_usage_limit = 0x7f1100b0;

    public static int error_request_connection = 0x7f1100b1;

    public static int error_request_refused = 0x7f1100b2;

    public static int error_request_timeout = 0x7f1100b3;

    public static int error_resolve_local_history_first = 0x7f1100b4;

    public static int error_save_progress_failed = 0x7f1100b5;

    public static int error_send_message_failed = 0x7f1100b6;

    public static int error_sign_in_finishing_startup = 0x7f1100b7;

    public static int error_topic_unsourced = 0x7f1100b8;

    public static int error_transport_audio_focus = 0x7f1100b9;

    public static int error_transport_audio_interrupted = 0x7f1100ba;

    public static int error_transport_audio_stopped = 0x7f1100bb;

    public static int error_transport_channel_closed = 0x7f1100bc;

    public static int error_transport_connection = 0x7f1100bd;

    public static int error_transport_invalid_event = 0x7f1100be;

    public static int error_transport_microphone = 0x7f1100bf;

    public static int error_transport_network_lost = 0x7f1100c0;

    public static int error_transport_timeout = 0x7f1100c1;

    public static int error_voice_connect_failed = 0x7f1100c2;

    public static int guest_check_again = 0x7f1100cd;

    public static int guest_checking_detail = 0x7f1100ce;

    public static int guest_checking_title = 0x7f1100cf;

    public static int guest_continue = 0x7f1100d0;

    public static int guest_link_detail = 0x7f1100d1;

    public static int guest_link_title = 0x7f1100d2;

    public static int guest_member_trial_used = 0x7f1100d3;

    public static int guest_more_detail = 0x7f1100d4;

    public static int guest_more_title = 0x7f1100d5;

    public static int guest_personal_key = 0x7f1100d6;

    public static int guest_purchases_soon = 0x7f1100d7;

    public static int guest_ready_detail = 0x7f1100d8;

    public static int guest_ready_title = 0x7f1100d9;

    public static int guest_retry_detail = 0x7f1100da;

    public static int guest_retry_title = 0x7f1100db;

    public static int guest_sign_in = 0x7f1100dc;

    public static int guest_sign_in_detail = 0x7f1100dd;

    public static int guest_sign_in_title = 0x7f1100de;

    public static int guest_unavailable_detail = 0x7f1100df;

    public static int guest_unavailable_title = 0x7f1100e0;

    public static int history_correction_dialog_title = 0x7f1100e1;

    public static int history_delete_session_confirm_title = 0x7f1100e2;

    public static int history_edit_passage_button = 0x7f1100e3;

    public static int history_empty = 0x7f1100e4;

    public static int history_saved_sources = 0x7f1100e5;

    public static int history_section_title = 0x7f1100e6;

    public static int history_speaker_mural = 0x7f1100e7;

    public static int history_speaker_you = 0x7f1100e8;

    public static int hosted_balance_checking = 0x7f1100e9;

    public static int hosted_checking_previous = 0x7f1100ea;

    public static int hosted_error_reference = 0x7f1100eb;

    public static int hosted_extra_help_limit = 0x7f1100ec;

    public static int hosted_help_busy = 0x7f1100ed;

    public static int hosted_help_funding = 0x7f1100ee;

    public static int hosted_minimum_charge_disclosure = 0x7f1100ef;

    public static int hosted_no_minutes = 0x7f1100f0;

    public static int hosted_rate_limit = 0x7f1100f1;

    public static int hosted_request_failed = 0x7f1100f2;

    public static int hosted_sign_in = 0x7f1100f3;

    public static int hosted_sign_in_again = 0x7f1100f4;

    public static int hosted_start_rejected = 0x7f1100f5;

    public static int hosted_typed_start = 0x7f1100f6;

    public static int hosted_unavailable = 0x7f1100f7;

    public static int hosted_unconfirmed = 0x7f1100f8;

    public static int hosted_window_closed = 0x7f1100f9;

    public static int minute_balance_in_use = 0x7f110136;

    public static int minute_balance_updating = 0x7f110137;

    public static int minute_continue_price = 0x7f110138;

    public static int minute_purchases_added = 0x7f110139;

    public static int minute_purchases_balance = 0x7f11013a;

    public static int minute_purchases_balance_empty = 0x7f11013b;

    public static int minute_purchases_balance_small = 0x7f11013c;

    public static int minute_purchases_canceled = 0x7f11013d;

    public static int minute_purchases_check = 0x7f11013e;

    public static int minute_purchases_checking = 0x7f11013f;

    public static int minute_purchases_intro = 0x7f110140;

    public static int minute_purchases_loading = 0x7f110141;

    public static int minute_purchases_one_time = 0x7f110142;

    public static int minute_purchases_opened = 0x7f110143;

    public static int minute_purchases_pack_action = 0x7f110144;

    public static int minute_purchases_pending = 0x7f110145;

    public static int minute_purchases_play_quantity = 0x7f110146;

    public static int minute_purchases_play_terms = 0x7f110147;

    public static int minute_purchases_price_changed = 0x7f110148;

    public static int minute_purchases_region_unavailable = 0x7f110149;

    public static int minute_purchases_reversed = 0x7f11014a;

    public static int minute_purchases_sign_in = 0x7f11014b;

    public static int minute_purchases_sign_in_again = 0x7f11014c;

    public static int minute_purchases_sign_in_detail = 0x7f11014d;

    public static int minute_purchases_stripe_terms = 0x7f11014e;

    public static int minute_purchases_title = 0x7f11014f;

    public static int minute_purchases_unavailable = 0x7f110150;

    public static int minute_purchases_verification_failed = 0x7f110151;

    public static int minute_quantity = 0x7f110152;

    public static int minute_quantity_decrease = 0x7f110153;

    public static int minute_quantity_increase = 0x7f110154;

    public static int notice_backup_imported = 0x7f110157;

    public static int notice_continue_insufficient = 0x7f110158;

    public static int notice_continue_purchased = 0x7f110159;

    public static int notice_continue_remaining_free = 0x7f11015a;

    public static int notice_continue_settling = 0x7f11015b;

    public static int notice_ended_inactivity = 0x7f11015c;

    public static int notice_free_minutes_first = 0x7f11015d;

    public static int notice_help_simpler = 0x7f11015e;

    public static int notice_invalid_voice_update = 0x7f11015f;

    public static int notice_key_saved = 0x7f110160;

    public static int notice_microphone_blocked = 0x7f110161;

    public static int notice_microphone_permission_needed = 0x7f110162;

    public static int notice_time_limit_reached = 0x7f110163;

    public static int notice_topic_ready = 0x7f110164;

    public static int notice_update_send_failed = 0x7f110165;

    public static int notice_voice_update_rejected = 0x7f110166;

    public static int onboarding_back = 0x7f110167;

    public static int onboarding_choose_continue_button = 0x7f110168;

    public static int onboarding_continue_button = 0x7f110169;

    public static int onboarding_language_title = 0x7f11016a;

    public static int onboarding_meaning_subtitle = 0x7f11016b;

    public static int onboarding_meaning_title = 0x7f11016c;

    public static int onboarding_pace_note_step0 = 0x7f11016d;

    public static int onboarding_pace_note_step1 = 0x7f11016e;

    public static int onboarding_subtitle_language = 0x7f11016f;

    public static int paid_ai_allocation = 0x7f110170;

    public static int paid_balance_detail = 0x7f110171;

    public static int paid_balance_estimate = 0x7f110172;

    public static int paid_balance_free_first = 0x7f110173;

    public static int paid_balance_small = 0x7f110174;

    public static int paid_minimum_charge_disclosure = 0x7f110175;

    public static int paid_mural_fee = 0x7f110176;

    public static int paid_pack_estimate = 0x7f110177;

    public static int paid_processing_buffer = 0x7f110178;

    public static int paid_processing_fee = 0x7f110179;

    public static int password_reset_change_email = 0x7f11017a;

    public static int password_reset_code = 0x7f11017b;

    public static int password_reset_code_hint = 0x7f11017c;

    public static int password_reset_complete = 0x7f11017d;

    public static int password_reset_google = 0x7f11017e;

    public static int password_reset_invalid_code = 0x7f11017f;

    public static int password_reset_new_password = 0x7f110180;

    public static int password_reset_rate_limit = 0x7f110181;

    public static int password_reset_resend = 0x7f110182;

    public static int password_reset_resend_wait = 0x7f110183;

    public static int password_reset_send = 0x7f110184;

    public static int password_reset_sent = 0x7f110185;

    public static int password_reset_title = 0x7f110186;

    public static int password_reset_unavailable = 0x7f110187;

    public static int provider_preference_save_failed = 0x7f110188;

    public static int report_reply = 0x7f11018b;

    public static int settings_about = 0x7f11018e;

    public static int settings_advanced = 0x7f11018f;

    public static int settings_ai_consent_accepted = 0x7f110190;

    public static int settings_ai_consent_not_accepted = 0x7f110191;

    public static int settings_ai_permission_summary = 0x7f110192;

    public static int settings_app_version_footer = 0x7f110193;

    public static int settings_back = 0x7f110194;

    public static int settings_backup_exported_toast = 0x7f110195;

    public static int settings_backup_footer = 0x7f110196;

    public static int settings_backup_imported_toast = 0x7f110197;

    public static int settings_checking_minutes = 0x7f110198;

    public static int settings_conversation_access = 0x7f110199;

    public static int settings_conversation_limit = 0x7f11019a;

    public static int settings_corrections_note = 0x7f11019b;

    public static int settings_data_use_footer = 0x7f11019c;

    public static int settings_delete_all_confirm_button = 0x7f11019d;

    public static int settings_delete_all_confirm_message = 0x7f11019e;

    public static int settings_delete_all_confirm_title = 0x7f11019f;

    public static int settings_delete_all_data = 0x7f1101a0;

    public static int settings_delete_key_confirm_message = 0x7f1101a1;

    public static int settings_delete_key_confirm_title = 0x7f1101a2;

    public static int settings_done = 0x7f1101a3;

    public static int settings_export_backup = 0x7f1101a4;

    public static int settings_import_backup = 0x7f1101a5;

    public static int settings_interests_label = 0x7f1101a6;

    public static int settings_interests_note = 0x7f1101a7;

    public static int settings_interests_placeholder = 0x7f1101a8;

    public static int settings_issue_credit = 0x7f1101a9;

    public static int settings_issue_key = 0x7f1101aa;

    public static int settings_issue_other = 0x7f1101ab;

    public static int settings_issue_quota = 0x7f1101ac;

    public static int settings_issue_spend = 0x7f1101ad;

    public static int settings_issue_usage = 0x7f1101ae;

    public static int settings_key_dialog_field_label = 0x7f1101af;

    public static int settings_key_dialog_note = 0x7f1101b0;

    public static int settings_key_dialog_title = 0x7f1101b1;

    public static int settings_key_owner_footer = 0x7f1101b2;

    public static int settings_key_required = 0x7f1101b3;

    public static int settings_key_saved_short = 0x7f1101b4;

    public static int settings_language_footer = 0x7f1101b5;

    public static int settings_language_running_footer = 0x7f1101b6;

    public static int settings_learning_data = 0x7f1101b7;

    public static int settings_learning_language = 0x7f1101b8;

    public static int settings_limit_minutes = 0x7f1101b9;

    public static int settings_meaning_language = 0x7f1101ba;

    public static int settings_meaning_subtitles = 0x7f1101bb;

    public static int settings_minutes_unavailable = 0x7f1101bc;

    public static int settings_my_openai_key = 0x7f1101bd;

    public static int settings_navigation_title = 0x7f1101be;

    public static int settings_no_minutes = 0x7f1101bf;

    public static int settings_open_api_keys = 0x7f1101c0;

    public static int settings_open_source_notices = 0x7f1101c1;

    public static int settings_openai_data_controls = 0x7f1101c2;

    public static int settings_openai_key = 0x7f1101c3;

    public static int settings_personal_key_note = 0x7f1101c4;

    public static int settings_provider_issue = 0x7f1101c5;

    public static int settings_recorded_here = 0x7f1101c6;

    public static int settings_remove_key = 0x7f1101c7;

    public static int settings_replace_key = 0x7f1101c8;

    public static int settings_review_consent_button = 0x7f1101c9;

    public static int settings_revoke_consent_button = 0x7f1101ca;

    public static int settings_revoke_consent_confirm_message = 0x7f1101cb;

    public static int settings_revoke_consent_confirm_title = 0x7f1101cc;

    public static int settings_save_key = 0x7f1101cd;

    public static int settings_search_calls_label = 0x7f1101ce;

    public static int settings_section_ai_permission = 0x7f1101cf;

    public static int settings_section_conversation = 0x7f1101d0;

    public static int settings_section_help_privacy = 0x7f1101d1;

    public static int settings_session_limit_note = 0x7f1101d2;

    public static int settings_sign_in_optional = 0x7f1101d3;

    public static int settings_signed_in = 0x7f1101d4;

    public static int settings_switch_hosted_note = 0x7f1101d5;

    public static int settings_switch_hosted_title = 0x7f1101d6;

    public static int settings_switch_key_note = 0x7f1101d7;

    public static int settings_switch_key_title = 0x7f1101d8;

    public static int settings_tab_title = 0x7f1101d9;

    public static int settings_try_again = 0x7f1101da;

    public static int settings_usage_billing_link = 0x7f1101db;

    public static int settings_voice_time_label = 0x7f1101dc;

    public static int settings_your_data = 0x7f1101dd;

    public static int settings_your_learning = 0x7f1101de;

    public static int talk_checking = 0x7f1101e6;

    public static int talk_continue_add_minutes = 0x7f1101e7;

    public static int talk_continue_conversation_button = 0x7f1101e8;

    public static int talk_continue_sheet_title = 0x7f1101e9;

    public static int talk_end_label = 0x7f1101ea;

    public static int talk_help_button = 0x7f1101eb;

    public static int talk_inactivity_warning = 0x7f1101ec;

    public static int talk_lookup_dialog_title = 0x7f1101ed;

    public static int talk_meaning_failed = 0x7f1101ee;

    public static int talk_meaning_label = 0x7f1101ef;

    public static int talk_meaning_loading = 0x7f1101f0;

    public static int talk_meaning_too_long = 0x7f1101f1;

    public static int talk_mic_cooldown_desc = 0x7f1101f2;

    public static int talk_mic_mute_desc = 0x7f1101f3;

    public static int talk_mic_start_desc = 0x7f1101f4;

    public static int talk_mic_unmute_desc = 0x7f1101f5;

    public static int talk_new_conversation_button = 0x7f1101f6;

    public static int talk_open_phone_settings = 0x7f1101f7;

    public static int talk_pinyin_hide = 0x7f1101f8;

    public static int talk_pinyin_show = 0x7f1101f9;

    public static int talk_retry_meaning_button = 0x7f1101fa;

    public static int talk_review_openai_issue = 0x7f1101fb;

    public static int talk_status_closing = 0x7f1101fc;

    public static int talk_status_connecting = 0x7f1101fd;

    public static int talk_status_continue_ready = 0x7f1101fe;

    public static int talk_status_continue_saved = 0x7f1101ff;

    public static int talk_status_continue_settling = 0x7f110200;

    public static int talk_status_ended = 0x7f110201;

    public static int talk_status_failed = 0x7f110202;

    public static int talk_status_idle = 0x7f110203;

    public static int talk_status_listening = 0x7f110204;

    public static int talk_status_muted = 0x7f110205;

    public static int talk_status_starting = 0x7f110206;

    public static int talk_status_written = 0x7f110207;

    public static int talk_tab_title = 0x7f110208;

    public static int talk_transcript_label = 0x7f110209;

    public static int talk_type_button = 0x7f11020a;

    public static int talk_typed_reply_field_label = 0x7f11020b;

    public static int talk_typed_reply_send_button = 0x7f11020c;

    public static int talk_typed_reply_subtitle = 0x7f11020d;

    public static int talk_typed_reply_title = 0x7f11020e;

    public static int topics_category_all = 0x7f110212;

    public static int topics_category_connection = 0x7f110213;

    public static int topics_category_everyday = 0x7f110214;

    public static int topics_category_interests = 0x7f110215;

    public static int topics_category_local_life = 0x7f110216;

    public static int topics_current_dialog_eyebrow = 0x7f110217;

    public static int topics_current_dialog_subtitle = 0x7f110218;

    public static int topics_current_dialog_title = 0x7f110219;

    public static int topics_current_theme_subtitle = 0x7f11021a;

    public static int topics_eyebrow = 0x7f11021b;

    public static int topics_find_button = 0x7f11021c;

    public static int topics_finding_button = 0x7f11021d;

    public static int topics_from_conversation = 0x7f11021e;

    public static int topics_just_talk = 0x7f11021f;

    public static int topics_no_results = 0x7f110220;

    public static int topics_search_placeholder = 0x7f110221;

    public static int topics_sources_heading = 0x7f110222;

    public static int topics_sources_note = 0x7f110223;

    public static int topics_subtitle = 0x7f110224;

    public static int topics_tab_title = 0x7f110225;

    public static int topics_talk_about_button = 0x7f110226;

    public static int topics_title = 0x7f110227;

    public static int voice_notification_channel = 0x7f110228;

    public static int voice_notification_detail = 0x7f110229;

    public static int voice_notification_end = 0x7f11022a;

    public static int voice_notification_title = 0x7f11022b;

    public static int words_capabilities_note = 0x7f11022c;

    public static int words_capabilities_title = 0x7f11022d;

    public static int words_done_button = 0x7f11022e;

    public static int words_empty_subtitle_blank = 0x7f11022f;

    public static int words_empty_subtitle_search = 0x7f110230;

    public static int words_empty_title_blank = 0x7f110231;

    public static int words_empty_title_search = 0x7f110232;

    public static int words_example_quote = 0x7f110233;

    public static int words_explanation_recalled_days = 0x7f110234;

    public static int words_explanation_recalled_once = 0x7f110235;

    public static int words_explanation_steady = 0x7f110236;

    public static int words_explanation_supported = 0x7f110237;

    public static int words_eyebrow = 0x7f110238;

    public static int words_last_seen = 0x7f110239;

    public static int words_recall_bars_desc = 0x7f11023a;

    public static int words_recall_fragile = 0x7f11023b;

    public static int words_recall_growing = 0x7f11023c;

    public static int words_recall_new = 0x7f11023d;

    public static int words_recall_note = 0x7f11023e;

    public static int words_recall_steady = 0x7f11023f;

    public static int words_remove_button = 0x7f110240;

    public static int words_search_placeholder = 0x7f110241;

    public static int words_subtitle = 0x7f110242;

    public static int words_tab_title = 0x7f110243;

    public static int words_title = 0x7f110244;

    public static int account_cancel = 0x7f110245;

    public static int account_contact_support_deletion = 0x7f110246;

    public static int account_delete_confirm_title = 0x7f110247;

    public static int account_done = 0x7f110248;

    public static int account_sign_out_title = 0x7f110249;

    public static int action_close = 0x7f11024a;

    public static int cancel = 0x7f11024b;

    public static int dismiss = 0x7f11024c;

    public static int email_address_label = 0x7f11024d;

    public static int email_linked = 0x7f11024e;

    public static int guest_buy_included_minutes = 0x7f11024f;

    public static int open_settings = 0x7f110250;

    public static int password_forgot = 0x7f110251;

    public static int password_reset_confirm = 0x7f110252;

    public static int provider_hosted_minutes_not_ready = 0x7f110253;
  }

  public static final class style {
    private style() {}

    public static int Theme_Mural = 0x7f120110;

    public static int Theme_Mural_Base = 0x7f120111;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f140001;
  }
}
