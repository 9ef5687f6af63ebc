package com.bratevan.wallet;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050036;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_alert = 0x7f070060;

    public static int ic_arrow_down = 0x7f070061;

    public static int ic_arrow_up = 0x7f070062;

    public static int ic_back = 0x7f070063;

    public static int ic_check = 0x7f07006a;

    public static int ic_chevron_down = 0x7f07006b;

    public static int ic_chevron_right = 0x7f07006c;

    public static int ic_clock = 0x7f07006d;

    public static int ic_close = 0x7f07006e;

    public static int ic_copy = 0x7f07006f;

    public static int ic_edit = 0x7f070070;

    public static int ic_eye = 0x7f070071;

    public static int ic_eye_off = 0x7f070072;

    public static int ic_fingerprint = 0x7f070073;

    public static int ic_globe = 0x7f070074;

    public static int ic_info = 0x7f070083;

    public static int ic_launcher_foreground = 0x7f070075;

    public static int ic_launcher_monochrome = 0x7f070076;

    public static int ic_list = 0x7f070077;

    public static int ic_lock = 0x7f070078;

    public static int ic_plus = 0x7f070079;

    public static int ic_refresh = 0x7f07007a;

    public static int ic_scan = 0x7f07007b;

    public static int ic_share = 0x7f07007c;

    public static int ic_shield = 0x7f07007d;

    public static int ic_user = 0x7f07007e;

    public static int ic_wallet = 0x7f07007f;

    public static int ic_warning = 0x7f070080;

    public static int logo_mark = 0x7f070081;

    public static int logo_wordmark = 0x7f070082;

    public static int token_bnb = 0x7f070090;

    public static int token_eth = 0x7f070091;

    public static int token_trx = 0x7f070092;

    public static int token_usdt = 0x7f070093;
  }

  public static final class font {
    private font() {}

    public static int card_cjk_400 = 0x7f080000;

    public static int card_cjk_500 = 0x7f080001;

    public static int card_cjk_700 = 0x7f080002;

    public static int card_latin_400 = 0x7f080003;

    public static int card_latin_500 = 0x7f080004;

    public static int card_latin_600 = 0x7f080005;

    public static int card_latin_700 = 0x7f080006;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int account_add = 0x7f0d001b;

    public static int account_add_note = 0x7f0d001c;

    public static int account_avatar = 0x7f0d001d;

    public static int account_cancel = 0x7f0d0200;

    public static int account_default = 0x7f0d001e;

    public static int account_edit = 0x7f0d001f;

    public static int account_limit = 0x7f0d0020;

    public static int account_name = 0x7f0d0021;

    public static int account_save = 0x7f0d0201;

    public static int accounts_title = 0x7f0d0022;

    public static int addr_bad = 0x7f0d0023;

    public static int addr_bad_checksum = 0x7f0d0202;

    public static int addr_first_time = 0x7f0d0024;

    public static int addr_is_evm = 0x7f0d0025;

    public static int addr_is_tron = 0x7f0d0026;

    public static int addr_own_account = 0x7f0d0027;

    public static int addr_self = 0x7f0d0028;

    public static int addr_used_before = 0x7f0d0029;

    public static int amount = 0x7f0d002a;

    public static int app_name = 0x7f0d002c;

    public static int app_password = 0x7f0d002d;

    public static int appname = 0x7f0d0203;

    public static int asset_fee_coin = 0x7f0d002e;

    public static int asset_unsupported = 0x7f0d0204;

    public static int assets = 0x7f0d002f;

    public static int back = 0x7f0d0030;

    public static int back_home = 0x7f0d0031;

    public static int backup_done = 0x7f0d0032;

    public static int backup_lead = 0x7f0d0033;

    public static int backup_reveal = 0x7f0d0034;

    public static int backup_reveal_hint = 0x7f0d0035;

    public static int backup_title = 0x7f0d0036;

    public static int backup_warn1 = 0x7f0d0037;

    public static int backup_warn2 = 0x7f0d0038;

    public static int bio_enable_auth = 0x7f0d0039;

    public static int bio_enable_failed = 0x7f0d003a;

    public static int bio_enroll_title = 0x7f0d003b;

    public static int bio_hint = 0x7f0d003c;

    public static int bio_invalidated = 0x7f0d003d;

    public static int bio_title = 0x7f0d003e;

    public static int bio_use_password = 0x7f0d003f;

    public static int biometric = 0x7f0d0205;

    public static int cancel = 0x7f0d0047;

    public static int confirm = 0x7f0d004a;

    public static int confirm_auth = 0x7f0d004b;

    public static int confirm_check_address = 0x7f0d004c;

    public static int confirm_duplicate_warn = 0x7f0d004e;

    public static int confirm_first_hint = 0x7f0d004f;

    public static int confirm_irreversible = 0x7f0d0050;

    public static int confirm_lookalike = 0x7f0d0051;

    public static int confirm_send = 0x7f0d0052;

    public static int confirm_sending = 0x7f0d0053;

    public static int copied = 0x7f0d0054;

    public static int copy_address = 0x7f0d0055;

    public static int copy_tx_hash = 0x7f0d0206;

    public static int create_button = 0x7f0d0207;

    public static int create_lead = 0x7f0d0208;

    public static int create_note = 0x7f0d0209;

    public static int create_title = 0x7f0d020a;

    public static int created_enter = 0x7f0d0056;

    public static int created_lead = 0x7f0d0057;

    public static int created_title = 0x7f0d0058;

    public static int done = 0x7f0d005c;

    public static int err_address_mismatch = 0x7f0d005e;

    public static int err_broadcast = 0x7f0d005f;

    public static int err_contract_call = 0x7f0d0060;

    public static int err_contract_exec = 0x7f0d0061;

    public static int err_contract_info = 0x7f0d0062;

    public static int err_estimate = 0x7f0d0063;

    public static int err_estimate_failed = 0x7f0d0064;

    public static int err_estimate_usdt = 0x7f0d0065;

    public static int err_history = 0x7f0d0066;

    public static int err_http = 0x7f0d0067;

    public static int err_import_invalid = 0x7f0d0068;

    public static int err_incomplete = 0x7f0d0069;

    public static int err_network = 0x7f0d006a;

    public static int err_no_wallet = 0x7f0d006b;

    public static int err_node = 0x7f0d006c;

    public static int err_private_key_invalid = 0x7f0d020b;

    public static int err_query_failed = 0x7f0d006d;

    public static int err_query_failed_x = 0x7f0d006e;

    public static int err_rate_limited = 0x7f0d006f;

    public static int err_read_wallet = 0x7f0d0070;

    public static int err_save = 0x7f0d0071;

    public static int err_send_failed = 0x7f0d0072;

    public static int err_sign = 0x7f0d0073;

    public static int err_simulate = 0x7f0d0074;

    public static int err_too_large = 0x7f0d0075;

    public static int err_tx_query = 0x7f0d0076;

    public static int fee_about = 0x7f0d0077;

    public static int fee_explain_title = 0x7f0d020c;

    public static int fee_help_have = 0x7f0d0078;

    public static int fee_help_lead = 0x7f0d0079;

    public static int fee_help_link = 0x7f0d007a;

    public static int fee_help_missing = 0x7f0d007b;

    public static int fee_help_need = 0x7f0d007c;

    public static int fee_help_network_note = 0x7f0d007d;

    public static int fee_help_qr = 0x7f0d007e;

    public static int fee_help_short = 0x7f0d007f;

    public static int fee_help_title = 0x7f0d0080;

    public static int fee_help_tron_note = 0x7f0d0081;

    public static int fee_help_way1 = 0x7f0d0082;

    public static int fee_help_way1_body = 0x7f0d0083;

    public static int fee_help_way2 = 0x7f0d0084;

    public static int fee_help_way2_note = 0x7f0d0085;

    public static int fee_max = 0x7f0d0086;

    public static int fee_not_sent = 0x7f0d020d;

    public static int fee_per_tx_note = 0x7f0d020e;

    public static int fee_short_banner = 0x7f0d0087;

    public static int fee_unknown = 0x7f0d020f;

    public static int fetching_fee = 0x7f0d0210;

    public static int field_word_count = 0x7f0d0211;

    public static int filter_all = 0x7f0d0088;

    public static int from_address = 0x7f0d0212;

    public static int fx_methods = 0x7f0d0213;

    public static int fx_native = 0x7f0d0214;

    public static int fx_rent = 0x7f0d0215;

    public static int fx_save = 0x7f0d0216;

    public static int fx_save_bep20 = 0x7f0d0217;

    public static int fx_usdt_evm = 0x7f0d0218;

    public static int fx_usdt_tron = 0x7f0d0219;

    public static int hide_balance = 0x7f0d0093;

    public static int history_earlier = 0x7f0d0094;

    public static int history_empty = 0x7f0d0095;

    public static int history_from = 0x7f0d0096;

    public static int history_received = 0x7f0d0097;

    public static int history_sent = 0x7f0d0098;

    public static int history_title = 0x7f0d0099;

    public static int history_to = 0x7f0d009a;

    public static int home_scan_hint = 0x7f0d021a;

    public static int i_have_phrase = 0x7f0d021b;

    public static int import_app_hint = 0x7f0d021c;

    public static int import_btn = 0x7f0d009b;

    public static int import_count = 0x7f0d009c;

    public static int import_hint = 0x7f0d021d;

    public static int import_kind_mnemonic = 0x7f0d021e;

    public static int import_kind_private_key = 0x7f0d021f;

    public static int import_label = 0x7f0d0220;

    public static int import_lead = 0x7f0d009d;

    public static int import_local_note = 0x7f0d009e;

    public static int import_looks_like_key = 0x7f0d0221;

    public static int import_placeholder = 0x7f0d0222;

    public static int import_scan = 0x7f0d0223;

    public static int import_scan_hint = 0x7f0d0224;

    public static int import_scan_invalid = 0x7f0d0225;

    public static int import_title = 0x7f0d0226;

    public static int intro_check_all = 0x7f0d00a1;

    public static int intro_item1 = 0x7f0d00a2;

    public static int intro_item2 = 0x7f0d00a3;

    public static int intro_item3 = 0x7f0d00a4;

    public static int intro_lead = 0x7f0d00a5;

    public static int intro_show = 0x7f0d00a6;

    public static int intro_title = 0x7f0d00a7;

    public static int lang_system = 0x7f0d00a8;

    public static int legal_privacy = 0x7f0d00a9;

    public static int legal_terms = 0x7f0d00aa;

    public static int lookalike_ack = 0x7f0d00ab;

    public static int lookalike_body = 0x7f0d00ac;

    public static int lookalike_known = 0x7f0d00ad;

    public static int lookalike_need_ack = 0x7f0d00ae;

    public static int lookalike_title = 0x7f0d00af;

    public static int lookalike_you_entered = 0x7f0d00b0;

    public static int mainnet = 0x7f0d00ea;

    public static int me_about = 0x7f0d00eb;

    public static int me_accounts_summary = 0x7f0d00ec;

    public static int me_appearance = 0x7f0d00ed;

    public static int me_auto_lock = 0x7f0d00ee;

    public static int me_auto_lock_value = 0x7f0d00ef;

    public static int me_general = 0x7f0d00f0;

    public static int me_language = 0x7f0d00f1;

    public static int me_lock_now = 0x7f0d00f2;

    public static int me_needs_auth = 0x7f0d00f3;

    public static int me_remove_wallet = 0x7f0d00f4;

    public static int me_security = 0x7f0d00f5;

    public static int me_version = 0x7f0d00f6;

    public static int me_view_mnemonic = 0x7f0d00f7;

    public static int me_view_mnemonic_auth = 0x7f0d00f8;

    public static int me_view_private_key = 0x7f0d0227;

    public static int mnemonic_lang = 0x7f0d0228;

    public static int mnemonic_lang_en = 0x7f0d0229;

    public static int mnemonic_lang_zh = 0x7f0d022a;

    public static int mnemonic_words_12 = 0x7f0d022b;

    public static int mnemonic_words_24 = 0x7f0d022c;

    public static int mnemonic_zh_note = 0x7f0d022d;

    public static int nav_history = 0x7f0d00f9;

    public static int nav_me = 0x7f0d00fa;

    public static int nav_wallet = 0x7f0d00fb;

    public static int net_bsc_main = 0x7f0d00fd;

    public static int net_bsc_test = 0x7f0d00fe;

    public static int net_eth_main = 0x7f0d00ff;

    public static int net_nile = 0x7f0d0100;

    public static int net_sepolia = 0x7f0d0101;

    public static int net_tron_main = 0x7f0d0102;

    public static int network = 0x7f0d0103;

    public static int network_fee = 0x7f0d0104;

    public static int next = 0x7f0d0105;

    public static int note_activation = 0x7f0d0107;

    public static int note_bsc_history = 0x7f0d0108;

    public static int note_energy = 0x7f0d0109;

    public static int note_energy_shared = 0x7f0d010a;

    public static int note_new_holder = 0x7f0d010b;

    public static int onboarding_choice_heading = 0x7f0d022e;

    public static int onboarding_choice_lead = 0x7f0d022f;

    public static int onboarding_create_sub = 0x7f0d0230;

    public static int onboarding_import_sub = 0x7f0d0231;

    public static int onboarding_self_custody = 0x7f0d0232;

    public static int operation_hash = 0x7f0d0233;

    public static int pay_native = 0x7f0d0234;

    public static int pay_rent = 0x7f0d0235;

    public static int pay_usdt = 0x7f0d0236;

    public static int pick_asset = 0x7f0d010c;

    public static int pin = 0x7f0d0237;

    public static int pin_hint = 0x7f0d0238;

    public static int proxy_unreachable = 0x7f0d0239;

    public static int pw_again = 0x7f0d010d;

    public static int pw_forget_note = 0x7f0d010e;

    public static int pw_hide = 0x7f0d010f;

    public static int pw_label = 0x7f0d0110;

    public static int pw_lead = 0x7f0d0111;

    public static int pw_lead_upgrade = 0x7f0d0112;

    public static int pw_medium = 0x7f0d0113;

    public static int pw_mismatch = 0x7f0d0114;

    public static int pw_need_mix = 0x7f0d0115;

    public static int pw_rule = 0x7f0d0116;

    public static int pw_show = 0x7f0d0117;

    public static int pw_strong = 0x7f0d0118;

    public static int pw_title = 0x7f0d0119;

    public static int pw_title_upgrade = 0x7f0d011a;

    public static int pw_too_short = 0x7f0d011b;

    public static int pw_weak = 0x7f0d011c;

    public static int pw_wrong = 0x7f0d011d;

    public static int receive = 0x7f0d0120;

    public static int receive_card_badge = 0x7f0d023a;

    public static int receive_card_footer = 0x7f0d023b;

    public static int receive_card_test_note = 0x7f0d023c;

    public static int receive_card_title = 0x7f0d023d;

    public static int receive_card_title_test = 0x7f0d023e;

    public static int receive_network = 0x7f0d0121;

    public static int receive_qr = 0x7f0d0122;

    public static int receive_share_text = 0x7f0d0123;

    public static int receive_share_title = 0x7f0d0124;

    public static int receive_warn_evm = 0x7f0d0125;

    public static int receive_warn_tron = 0x7f0d0126;

    public static int recent_address = 0x7f0d0127;

    public static int recent_times = 0x7f0d0128;

    public static int recovery_phrase_invalid_word_count = 0x7f0d023f;

    public static int refresh = 0x7f0d0129;

    public static int rent_fee_updated = 0x7f0d0240;

    public static int rent_unavailable = 0x7f0d0241;

    public static int result_failed = 0x7f0d012a;

    public static int result_failed_lead = 0x7f0d012b;

    public static int result_fee = 0x7f0d012c;

    public static int result_fee_later = 0x7f0d012d;

    public static int result_not_sent = 0x7f0d012e;

    public static int result_not_sent_lead = 0x7f0d012f;

    public static int result_pending = 0x7f0d0130;

    public static int result_pending_lead = 0x7f0d0131;

    public static int result_success = 0x7f0d0132;

    public static int result_success_lead = 0x7f0d0133;

    public static int result_uncertain_lead = 0x7f0d0134;

    public static int retry = 0x7f0d0135;

    public static int save = 0x7f0d0136;

    public static int scan = 0x7f0d0137;

    public static int scan_hint = 0x7f0d0138;

    public static int scan_not_address = 0x7f0d0139;

    public static int scan_open_settings = 0x7f0d013a;

    public static int scan_permission = 0x7f0d013b;

    public static int scan_wrong_chain = 0x7f0d013c;

    public static int scan_wrong_token = 0x7f0d013d;

    public static int selfcheck_fail = 0x7f0d0140;

    public static int selfcheck_pass = 0x7f0d0141;

    public static int send = 0x7f0d0142;

    public static int send_addr_hint = 0x7f0d0143;

    public static int send_addr_ok = 0x7f0d0144;

    public static int send_available = 0x7f0d0145;

    public static int send_bad_amount = 0x7f0d0146;

    public static int send_check_history_first = 0x7f0d0147;

    public static int send_estimating = 0x7f0d0148;

    public static int send_evm_warn = 0x7f0d0149;

    public static int send_fee_cap = 0x7f0d014a;

    public static int send_fee_hint = 0x7f0d014b;

    public static int send_fee_short = 0x7f0d014c;

    public static int send_insufficient = 0x7f0d014d;

    public static int send_max = 0x7f0d014e;

    public static int send_max_need_address = 0x7f0d0242;

    public static int send_max_too_small = 0x7f0d0243;

    public static int send_need_address = 0x7f0d014f;

    public static int send_no_fee_coin = 0x7f0d0150;

    public static int send_paste = 0x7f0d0151;

    public static int send_prev_unknown = 0x7f0d0152;

    public static int send_prev_unknown_tron = 0x7f0d0153;

    public static int send_reveal = 0x7f0d0244;

    public static int send_update_required = 0x7f0d0154;

    public static int share = 0x7f0d0155;

    public static int show_balance = 0x7f0d0156;

    public static int sponsor_check_failed = 0x7f0d0245;

    public static int sponsor_fee_updated = 0x7f0d0246;

    public static int sponsor_quote_expired = 0x7f0d0247;

    public static int sponsor_reverted = 0x7f0d0248;

    public static int sponsor_unavailable = 0x7f0d0249;

    public static int status_failed = 0x7f0d015b;

    public static int status_pending = 0x7f0d015c;

    public static int status_success = 0x7f0d015d;

    public static int testnet = 0x7f0d0161;

    public static int theme_dark = 0x7f0d0162;

    public static int theme_light = 0x7f0d0163;

    public static int theme_system = 0x7f0d0164;

    public static int to_address = 0x7f0d0165;

    public static int top_up = 0x7f0d0168;

    public static int total_caption = 0x7f0d0169;

    public static int total_updated_at = 0x7f0d016a;

    public static int transaction_block = 0x7f0d024a;

    public static int transaction_details = 0x7f0d024b;

    public static int transaction_service_fee = 0x7f0d024c;

    public static int transaction_sponsored_network_fee = 0x7f0d024d;

    public static int transaction_time = 0x7f0d024e;

    public static int tron_reason_balance = 0x7f0d024f;

    public static int tron_reason_busy = 0x7f0d0250;

    public static int tron_reason_check = 0x7f0d0251;

    public static int tron_reason_quote = 0x7f0d0252;

    public static int tron_rent_rejected = 0x7f0d0253;

    public static int tron_sponsor_rejected = 0x7f0d0254;

    public static int tx_hash = 0x7f0d016b;

    public static int unlock = 0x7f0d0255;

    public static int unlock_bio_btn = 0x7f0d016c;

    public static int unlock_bio_title = 0x7f0d016d;

    public static int unlock_btn = 0x7f0d016e;

    public static int unlock_cooldown = 0x7f0d016f;

    public static int unlock_forgot = 0x7f0d0170;

    public static int unlock_lead = 0x7f0d0171;

    public static int unlock_sub = 0x7f0d0256;

    public static int unlock_title = 0x7f0d0172;

    public static int unlock_upgrade_lead = 0x7f0d0173;

    public static int unlock_wrong = 0x7f0d0174;

    public static int unlocking = 0x7f0d0257;

    public static int update_action = 0x7f0d0175;

    public static int update_banner = 0x7f0d0176;

    public static int update_banner_forced = 0x7f0d0177;

    public static int update_check = 0x7f0d0178;

    public static int update_check_failed = 0x7f0d0179;

    public static int update_checking = 0x7f0d017a;

    public static int update_data_kept = 0x7f0d017b;

    public static int update_download = 0x7f0d017c;

    public static int update_downloading = 0x7f0d017d;

    public static int update_err_hash = 0x7f0d017e;

    public static int update_err_network = 0x7f0d017f;

    public static int update_err_signer = 0x7f0d0180;

    public static int update_err_storage = 0x7f0d0181;

    public static int update_forced_note = 0x7f0d0182;

    public static int update_install = 0x7f0d0183;

    public static int update_later = 0x7f0d0184;

    public static int update_latest = 0x7f0d0185;

    public static int update_need_permission = 0x7f0d0186;

    public static int update_open_settings = 0x7f0d0187;

    public static int update_size = 0x7f0d0188;

    public static int update_title = 0x7f0d0189;

    public static int update_verified = 0x7f0d018a;

    public static int updating = 0x7f0d018b;

    public static int usdt_total = 0x7f0d018c;

    public static int verify_lead = 0x7f0d018d;

    public static int verify_pick = 0x7f0d018e;

    public static int verify_regenerate = 0x7f0d018f;

    public static int verify_slot_empty = 0x7f0d0190;

    public static int verify_slot_filled = 0x7f0d0191;

    public static int verify_title = 0x7f0d0192;

    public static int verify_wrong = 0x7f0d0193;

    public static int view_explorer = 0x7f0d0258;

    public static int view_mnemonic_warn = 0x7f0d0194;

    public static int view_private_key_warn = 0x7f0d0259;

    public static int wallet_already_imported = 0x7f0d025a;

    public static int wallet_default = 0x7f0d025b;

    public static int wallet_import_auth = 0x7f0d025c;

    public static int wallet_import_btn = 0x7f0d025d;

    public static int wallet_import_failed = 0x7f0d025e;

    public static int wallet_import_key_lead = 0x7f0d025f;

    public static int wallet_import_key_note = 0x7f0d0260;

    public static int wallet_import_lead = 0x7f0d0261;

    public static int wallet_import_title = 0x7f0d0262;

    public static int wallet_kind_private_key = 0x7f0d0263;

    public static int wallet_replace_warning = 0x7f0d0264;

    public static int welcome_create = 0x7f0d0195;

    public static int welcome_have = 0x7f0d0265;

    public static int welcome_import = 0x7f0d0196;

    public static int welcome_tagline = 0x7f0d0197;

    public static int welcome_terms = 0x7f0d0198;

    public static int wipe_body = 0x7f0d0199;

    public static int wipe_confirm = 0x7f0d019a;

    public static int wipe_title = 0x7f0d019b;
  }

  public static final class style {
    private style() {}

    public static int Theme_Bratevan = 0x7f0e010f;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f100000;

    public static int update_paths = 0x7f100001;
  }
}
