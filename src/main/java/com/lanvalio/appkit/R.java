package com.lanvalio.appkit;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int slide_in_bottom = 0x7f010030;
        public static int slide_in_left = 0x7f010031;
        public static int slide_in_right = 0x7f010032;
        public static int slide_out_bottom = 0x7f010033;
        public static int slide_out_left = 0x7f010034;
        public static int slide_out_right = 0x7f010035;

        private anim() {
        }

    }

    public static final class attr {
        public static int Text1 = 0x7f030002;
        public static int Text2 = 0x7f030003;
        public static int Text3 = 0x7f030004;
        public static int avatarColor = 0x7f03004e;
        public static int avatarSRC = 0x7f03004f;
        public static int iconColor = 0x7f03023d;
        public static int iconSRC = 0x7f030241;

        private attr() {
        }

    }

    public static final class color {
        public static int appkit_bottomsheet_dialog_bg = 0x7f05001d;
        public static int appkit_bottomsheet_dialog_btn_text = 0x7f05001e;
        public static int appkit_bottomsheet_dialog_help_text = 0x7f05001f;
        public static int appkit_bottomsheet_dialog_help_title = 0x7f050020;
        public static int btn_round_transparent_default = 0x7f05002f;
        public static int btn_round_transparent_light_default = 0x7f050030;
        public static int btn_round_transparent_light_selected = 0x7f050031;
        public static int btn_round_transparent_selected = 0x7f050032;
        public static int btn_text_accent = 0x7f050034;
        public static int colorAccent = 0x7f05003d;
        public static int colorAccentSelected = 0x7f05003f;
        public static int colorAppKitEmpty = 0x7f050040;
        public static int colorBlueLanvalio = 0x7f050046;
        public static int colorBlueLanvalioDark = 0x7f050047;
        public static int colorBlueLanvalioLight = 0x7f050048;
        public static int colorDisabled = 0x7f050049;
        public static int colorPrimary = 0x7f050050;
        public static int colorPrimaryDark = 0x7f050051;
        public static int colorRedLanvalio = 0x7f050058;
        public static int colorRedLanvalioDark = 0x7f050059;
        public static int colorRedLanvalioLight = 0x7f05005a;
        public static int colorStatusBar = 0x7f05005b;
        public static int colorToolbar = 0x7f050065;
        public static int colorToolbarText = 0x7f050067;
        public static int critical_permissions_bg = 0x7f050073;
        public static int critical_permissions_btn_text = 0x7f050074;
        public static int critical_permissions_help_text = 0x7f050075;
        public static int critical_permissions_help_title = 0x7f050076;
        public static int critical_permissions_prerationale_bg = 0x7f050077;
        public static int critical_permissions_prerationale_btn_text = 0x7f050078;
        public static int critical_permissions_prerationale_help_text = 0x7f050079;
        public static int critical_permissions_prerationale_statusBar = 0x7f05007a;
        public static int dialog_content = 0x7f0500a1;
        public static int dialog_title = 0x7f0500a2;
        public static int list_bg = 0x7f0500ae;
        public static int list_divider = 0x7f0500af;
        public static int list_item_text = 0x7f0500b0;
        public static int list_item_text_secondary = 0x7f0500b1;
        public static int list_subheader_text = 0x7f0500b2;
        public static int text_normal = 0x7f050357;
        public static int text_secondary = 0x7f050358;

        private color() {
        }

    }

    public static final class dimen {
        public static int app_elevation_max = 0x7f060051;
        public static int appkit_bottomsheet_dialog_btn_text = 0x7f060053;
        public static int appkit_bottomsheet_dialog_btn_text_min = 0x7f060054;
        public static int appkit_bottomsheet_dialog_footer_btn_height = 0x7f060055;
        public static int appkit_bottomsheet_dialog_footer_btn_height_half = 0x7f060056;
        public static int appkit_bottomsheet_dialog_footer_btn_spacing = 0x7f060057;
        public static int appkit_bottomsheet_dialog_footer_btn_text_padding = 0x7f060058;
        public static int appkit_bottomsheet_dialog_footer_btn_width_min = 0x7f060059;
        public static int appkit_bottomsheet_dialog_footer_height_percent = 0x7f06005a;
        public static int appkit_bottomsheet_dialog_footer_marginBottom = 0x7f06005b;
        public static int appkit_bottomsheet_dialog_header_content_height_percent = 0x7f06005c;
        public static int appkit_bottomsheet_dialog_header_height_percent = 0x7f06005d;
        public static int appkit_bottomsheet_dialog_header_marginEnd = 0x7f06005e;
        public static int appkit_bottomsheet_dialog_header_marginStart = 0x7f06005f;
        public static int appkit_bottomsheet_dialog_header_title_height_percent = 0x7f060060;
        public static int appkit_bottomsheet_dialog_header_top_height_percent = 0x7f060061;
        public static int appkit_bottomsheet_dialog_help_content_height_percent = 0x7f060062;
        public static int appkit_bottomsheet_dialog_help_content_lineSpacingExtra = 0x7f060063;
        public static int appkit_bottomsheet_dialog_help_content_marginEnd = 0x7f060064;
        public static int appkit_bottomsheet_dialog_help_content_marginStart = 0x7f060065;
        public static int appkit_bottomsheet_dialog_help_text = 0x7f060066;
        public static int appkit_bottomsheet_dialog_help_text_min = 0x7f060067;
        public static int appkit_bottomsheet_dialog_help_title = 0x7f060068;
        public static int appkit_bottomsheet_dialog_help_title_height_percent = 0x7f060069;
        public static int appkit_bottomsheet_dialog_help_title_min = 0x7f06006a;
        public static int appkit_bottomsheet_dialog_illustrator_height_percent = 0x7f06006b;
        public static int appkit_bottomsheet_dialog_marginBottom_percent = 0x7f06006c;
        public static int appkit_bottomsheet_dialog_marginTop_percent = 0x7f06006d;
        public static int body_text = 0x7f060070;
        public static int bottomsheet_header_height = 0x7f060071;
        public static int bottomsheet_list1_item_height = 0x7f060072;
        public static int bottomsheet_list_content_marginStart = 0x7f060073;
        public static int bottomsheet_list_primaryicon_height = 0x7f060074;
        public static int bottomsheet_list_primaryicon_width = 0x7f060075;
        public static int bottomsheet_marginEnd = 0x7f060076;
        public static int bottomsheet_marginStart = 0x7f060077;
        public static int btn_roundcorners_radius = 0x7f06007b;
        public static int button_text = 0x7f06007c;
        public static int caption_text = 0x7f06007d;
        public static int content_marginStart = 0x7f060089;
        public static int critical_permissions_header_marginEnd = 0x7f06008a;
        public static int critical_permissions_header_marginStart = 0x7f06008b;
        public static int critical_permissions_help_text = 0x7f06008c;
        public static int critical_permissions_help_text_min = 0x7f06008d;
        public static int critical_permissions_help_title = 0x7f06008e;
        public static int critical_permissions_help_title_min = 0x7f06008f;
        public static int critical_permissions_prerationale_help_marginEnd = 0x7f060090;
        public static int critical_permissions_prerationale_help_marginStart = 0x7f060091;
        public static int dialog_action_btn_height = 0x7f0600c3;
        public static int dialog_action_btn_marginBottom = 0x7f0600c4;
        public static int dialog_action_btn_marginEnd = 0x7f0600c5;
        public static int dialog_action_btn_marginStart = 0x7f0600c6;
        public static int dialog_action_btn_marginTop = 0x7f0600c7;
        public static int dialog_action_btn_minWidth = 0x7f0600c8;
        public static int dialog_action_btn_text = 0x7f0600c9;
        public static int dialog_action_height = 0x7f0600ca;
        public static int dialog_action_marginBottom = 0x7f0600cb;
        public static int dialog_action_marginEnd = 0x7f0600cc;
        public static int dialog_action_marginStart = 0x7f0600cd;
        public static int dialog_action_marginTop = 0x7f0600ce;
        public static int dialog_container_radius = 0x7f0600cf;
        public static int dialog_content_marginBottom = 0x7f0600d0;
        public static int dialog_content_marginStart = 0x7f0600d1;
        public static int dialog_marginEnd = 0x7f0600d2;
        public static int dialog_marginStart = 0x7f0600d3;
        public static int dialog_text = 0x7f0600d4;
        public static int dialog_title_marginBottom = 0x7f0600d5;
        public static int dialog_title_marginTop = 0x7f0600d6;
        public static int dialog_title_text = 0x7f0600d7;
        public static int display1_text = 0x7f0600da;
        public static int display2_text = 0x7f0600db;
        public static int display3_text = 0x7f0600dc;
        public static int display4_text = 0x7f0600dd;
        public static int fab_height = 0x7f0600de;
        public static int fab_margin = 0x7f0600df;
        public static int fab_mini_height = 0x7f0600e0;
        public static int fab_mini_width = 0x7f0600e1;
        public static int fab_width = 0x7f0600e2;
        public static int gridlist0_description_height = 0x7f0600e6;
        public static int gridlist0_description_text_marginEnd = 0x7f0600e7;
        public static int gridlist0_description_text_marginStart = 0x7f0600e8;
        public static int headline_text = 0x7f0600e9;
        public static int input_text_height = 0x7f0600f3;
        public static int input_text_marginBottom = 0x7f0600f4;
        public static int input_text_marginTop = 0x7f0600f5;
        public static int label_text_marginTop = 0x7f0600f9;
        public static int list0_item_dense_height = 0x7f0600fa;
        public static int list0_item_height = 0x7f0600fb;
        public static int list1_item_height = 0x7f0600fc;
        public static int list2_item_dense_height = 0x7f0600fd;
        public static int list2_item_height = 0x7f0600fe;
        public static int list3_item_height = 0x7f0600ff;
        public static int list_content_marginStart = 0x7f060100;
        public static int list_divider_marginEnd = 0x7f060101;
        public static int list_divider_marginStart = 0x7f060102;
        public static int list_item_divider_marginEnd = 0x7f060103;
        public static int list_item_divider_marginStart = 0x7f060104;
        public static int list_item_primaryicon_height = 0x7f060105;
        public static int list_item_primaryicon_width = 0x7f060106;
        public static int list_item_secondaryicon_width = 0x7f060107;
        public static int list_item_text = 0x7f060108;
        public static int list_item_text_paddingBottom = 0x7f060109;
        public static int list_item_text_paddingTop = 0x7f06010a;
        public static int list_item_text_secondary = 0x7f06010b;
        public static int list_marginBottom = 0x7f06010c;
        public static int list_marginEnd = 0x7f06010d;
        public static int list_marginStart = 0x7f06010e;
        public static int list_marginTop = 0x7f06010f;
        public static int list_subheader_height = 0x7f060110;
        public static int list_subheader_marginStart = 0x7f060111;
        public static int list_subheader_text = 0x7f060112;
        public static int list_subheader_text_min = 0x7f060113;
        public static int marginBottom = 0x7f060292;
        public static int marginEnd = 0x7f060293;
        public static int marginStart = 0x7f060294;
        public static int marginTop = 0x7f060295;
        public static int notification_content_marginBottom = 0x7f060383;
        public static int notification_content_marginStart = 0x7f060384;
        public static int notification_content_marginTop = 0x7f060385;
        public static int notification_height = 0x7f060387;
        public static int notification_icon_area_width = 0x7f060388;
        public static int notification_icon_marginBottom = 0x7f060389;
        public static int notification_icon_marginTop = 0x7f06038a;
        public static int notification_marginEnd = 0x7f06038e;
        public static int notification_marginStart = 0x7f06038f;
        public static int snackbar_marginEnd = 0x7f06039e;
        public static int snackbar_marginStart = 0x7f06039f;
        public static int snackbar_multiline_height = 0x7f0603a0;
        public static int snackbar_multiline_marginBottom = 0x7f0603a1;
        public static int snackbar_multiline_marginTop = 0x7f0603a2;
        public static int snackbar_singleline_height = 0x7f0603a3;
        public static int snackbar_singleline_marginBottom = 0x7f0603a4;
        public static int snackbar_singleline_marginTop = 0x7f0603a5;
        public static int snackbar_text = 0x7f0603a6;
        public static int subheading_text = 0x7f0603a9;
        public static int system_icon_radius = 0x7f0603aa;
        public static int tab_height = 0x7f0603ab;
        public static int title_text = 0x7f0603ac;
        public static int vlist_divider_height = 0x7f0603b5;

        private dimen() {
        }

    }

    public static final class drawable {
        public static int appkit_dialog_bg = 0x7f0700af;
        public static int btn_round_transparent_bg = 0x7f0700bb;
        public static int btn_round_transparent_default_bg = 0x7f0700bc;
        public static int btn_round_transparent_light_bg = 0x7f0700bd;
        public static int btn_round_transparent_light_default_bg = 0x7f0700be;
        public static int btn_round_transparent_light_selected_bg = 0x7f0700bf;
        public static int btn_round_transparent_selected_bg = 0x7f0700c0;
        public static int btn_roundcorners_transparent_bg = 0x7f0700c1;
        public static int btn_roundcorners_transparent_light_bg = 0x7f0700c2;
        public static int btn_rounded_text_accent_bg = 0x7f0700c3;
        public static int empty = 0x7f0700de;
        public static int ic_bluetooth_disabled_white_24dp = 0x7f0700ea;
        public static int ic_bluetooth_white_24dp = 0x7f0700eb;
        public static int ic_camera_alt_white_24dp = 0x7f0700ed;
        public static int ic_check_white_36dp = 0x7f0700f0;
        public static int ic_chevron_right_white_24dp = 0x7f0700f1;
        public static int ic_close_disabled_24dp = 0x7f0700f5;
        public static int ic_info_outline_white_24dp = 0x7f0700fe;
        public static int ic_location_off_white_24dp = 0x7f070103;
        public static int ic_location_on_white_24dp = 0x7f070106;
        public static int ic_mic_off_white_24dp = 0x7f07010b;
        public static int ic_mic_white_24dp = 0x7f07010c;
        public static int ic_permission_camera_microphone_white_24dp = 0x7f070113;
        public static int ic_permission_check1 = 0x7f070114;
        public static int ic_permission_check2 = 0x7f070115;
        public static int ic_permission_check3 = 0x7f070116;

        private drawable() {
        }

    }

    public static final class id {
        public static int APPKIT_OFFSET_NAV_BAR = 0x7f090001;
        public static int APPKIT_OFFSET_STATUS_BAR = 0x7f090002;
        public static int appkit_bottomsheet_container = 0x7f09007c;
        public static int appkit_bottomsheet_dialog_btn_accept_chevron = 0x7f09007d;
        public static int appkit_bottomsheet_dialog_btn_accept_text = 0x7f09007e;
        public static int appkit_bottomsheet_dialog_btn_cancel_text = 0x7f09007f;
        public static int appkit_bottomsheet_dialog_container = 0x7f090080;
        public static int appkit_bottomsheet_dialog_header = 0x7f090081;
        public static int appkit_bottomsheet_dialog_header_content = 0x7f090082;
        public static int appkit_bottomsheet_dialog_header_title = 0x7f090083;
        public static int appkit_bottomsheet_dialog_header_top = 0x7f090084;
        public static int appkit_bottomsheet_dialog_illustrator_container = 0x7f090085;
        public static int appkit_critical_permissions_bottomsheet_container = 0x7f090086;
        public static int appkit_critical_permissions_btn_settings_info = 0x7f090087;
        public static int appkit_critical_permissions_btn_settings_text = 0x7f090088;
        public static int appkit_critical_permissions_btn_understood = 0x7f090089;
        public static int appkit_critical_permissions_container = 0x7f09008a;
        public static int appkit_critical_permissions_header = 0x7f09008b;
        public static int appkit_critical_permissions_header_content = 0x7f09008c;
        public static int appkit_critical_permissions_header_title = 0x7f09008d;
        public static int appkit_critical_permissions_header_top = 0x7f09008e;
        public static int appkit_critical_permissions_illustrator_container = 0x7f09008f;
        public static int appkit_critical_permissions_illustrator_icon1 = 0x7f090090;
        public static int appkit_critical_permissions_illustrator_icon1_container = 0x7f090091;
        public static int appkit_critical_permissions_illustrator_icons = 0x7f090092;
        public static int appkit_critical_permissions_illustrator_main_container = 0x7f090093;
        public static int appkit_critical_permissions_illustrator_main_ico = 0x7f090094;
        public static int appkit_dialog_noyes_action_cancel = 0x7f090095;
        public static int appkit_dialog_noyes_action_confirm = 0x7f090096;
        public static int appkit_dialog_noyes_action_container = 0x7f090097;
        public static int appkit_dialog_noyes_content = 0x7f090098;
        public static int appkit_dialog_noyes_title = 0x7f090099;
        public static int appkit_permissions_prerationale_container = 0x7f09009a;
        public static int appkit_permissions_prerationale_header_icon = 0x7f09009b;
        public static int appkit_permissions_prerationale_help2_container = 0x7f09009c;
        public static int appkit_permissions_prerationale_help_avatar_container = 0x7f09009d;
        public static int appkit_permissions_prerationale_help_text = 0x7f09009e;
        public static int appkit_permissions_prerationale_help_title = 0x7f09009f;
        public static int appkit_permissions_prerationale_request_btn = 0x7f0900a0;
        public static int appkit_permissions_prerationale_toolbar = 0x7f0900a1;
        public static int list_subheader_text = 0x7f09015d;
        public static int toolbar = 0x7f0902b6;
        public static int uilist_tile_avatar = 0x7f0902c2;
        public static int uilist_tile_data = 0x7f0902c3;
        public static int uilist_tile_info = 0x7f0902c4;
        public static int uilist_tile_text1 = 0x7f0902c5;
        public static int uilist_tile_text2 = 0x7f0902c6;
        public static int uilist_tile_text3 = 0x7f0902c7;

        private id() {
        }

    }

    public static final class layout {
        public static int appkit_bottomsheet = 0x7f0c001d;
        public static int appkit_bottomsheet_dialog = 0x7f0c001e;
        public static int appkit_critical_permissions = 0x7f0c001f;
        public static int appkit_critical_permissions_bottomsheet = 0x7f0c0020;
        public static int appkit_dialog_noyes = 0x7f0c0021;
        public static int appkit_permissions_prerationale = 0x7f0c0022;
        public static int list_subheader = 0x7f0c003b;
        public static int pager_item = 0x7f0c0077;
        public static int toolbar = 0x7f0c008c;
        public static int ui_list_tile = 0x7f0c008d;
        public static int vlist_divider = 0x7f0c0091;
        public static int vlist_item_divider = 0x7f0c0092;

        private layout() {
        }

    }

    public static final class menu {
        public static int empty = 0x7f0e0000;

        private menu() {
        }

    }

    public static final class raw {
        public static int ca_swissvoice = 0x7f120000;

        private raw() {
        }

    }

    public static final class string {
        public static int APPKIT_EMPTY = 0x7f130002;
        public static int APP_SYSTEM_OPTIMIZATION = 0x7f130005;
        public static int CANCEL = 0x7f13001b;
        public static int OK = 0x7f130049;
        public static int PERMISSION_ALLOW = 0x7f130050;
        public static int app_name = 0x7f130110;
        public static int appkit_version = 0x7f130113;
        public static int ic_chevron_right_path = 0x7f1301ae;
        public static int ic_location_off_path = 0x7f1301b4;
        public static int ic_location_on_path = 0x7f1301b5;
        public static int iknow = 0x7f1301b8;
        public static int menu_settings = 0x7f1301ff;
        public static int ok = 0x7f130255;
        public static int pref_app_settings = 0x7f13025d;
        public static int text1_dummy = 0x7f13034e;
        public static int text2_dummy = 0x7f13034f;
        public static int text3_dummy = 0x7f130350;

        private string() {
        }

    }

    public static final class style {
        public static int APPKITDialog = 0x7f140000;
        public static int AppTheme = 0x7f140013;
        public static int Dialog_Button_TextAppearance = 0x7f14012d;
        public static int Dialog_Title_TextAppearance = 0x7f14012e;
        public static int Label_TextAppearance = 0x7f14012f;
        public static int List = 0x7f140130;
        public static int List_Item = 0x7f140131;
        public static int List_Item0 = 0x7f14013f;
        public static int List_Item1 = 0x7f140140;
        public static int List_Item2 = 0x7f140141;
        public static int List_Item3 = 0x7f140142;
        public static int List_Item_Avatar = 0x7f140132;
        public static int List_Item_Container = 0x7f140133;
        public static int List_Item_Container_h0 = 0x7f140134;
        public static int List_Item_Container_h0_Dense = 0x7f140135;
        public static int List_Item_Container_h1 = 0x7f140136;
        public static int List_Item_Container_h2 = 0x7f140137;
        public static int List_Item_Container_h2_Dense = 0x7f140138;
        public static int List_Item_Container_h3 = 0x7f140139;
        public static int List_Item_SecondaryTextAppearance = 0x7f14013a;
        public static int List_Item_TextAppearance = 0x7f14013b;
        public static int List_Item_TextAppearance_NoAvatar = 0x7f14013c;
        public static int List_Item_TextAppearance_Secondary = 0x7f14013d;
        public static int List_Item_TextAppearance_Secondary_NoAvatar = 0x7f14013e;
        public static int List_SubHeader = 0x7f140143;
        public static int List_SubHeader_TextAppearance = 0x7f140144;
        public static int List_VDivider = 0x7f140145;
        public static int List_VDivider_Item = 0x7f140146;
        public static int UIBottomSheet = 0x7f140318;
        public static int UIBottomSheet_Dialog = 0x7f140319;
        public static int UIBottomSheet_Dialog_Btn = 0x7f14031a;
        public static int UIBottomSheet_Dialog_Btn_TextAppearance = 0x7f14031b;
        public static int UIBottomSheet_Dialog_Content = 0x7f14031c;
        public static int UIBottomSheet_Dialog_Content_TextAppearance = 0x7f14031d;
        public static int UIBottomSheet_Dialog_Title = 0x7f14031e;
        public static int UIBottomSheet_Dialog_Title_TextAppearance = 0x7f14031f;
        public static int UIPermissions = 0x7f140320;
        public static int UIPermissions_PreRationale = 0x7f140321;
        public static int UIPermissions_PreRationale_Help = 0x7f140322;
        public static int UIPermissions_PreRationale_Title = 0x7f140323;
        public static int UIPermissions_Rationale = 0x7f140324;
        public static int UIPermissions_Rationale_Btn = 0x7f140325;
        public static int UIPermissions_Rationale_Help = 0x7f140326;
        public static int UIPermissions_Rationale_Title = 0x7f140327;
        public static int list_subheader_text = 0x7f1404a1;

        private style() {
        }

    }

    public static final class styleable {
        public static int UIListTile_Text1 = 0;
        public static int UIListTile_Text2 = 1;
        public static int UIListTile_Text3 = 2;
        public static int UIListTile_avatarColor = 3;
        public static int UIListTile_avatarSRC = 4;
        public static int UIListTile_iconColor = 5;
        public static int UIListTile_iconSRC = 6;
        public static int[] UIListTile = new int[]{
            0x7f030002,
            0x7f030003,
            0x7f030004,
            0x7f03004e,
            0x7f03004f,
            0x7f03023d,
            0x7f030241
        };

        private styleable() {
        }

    }
}
