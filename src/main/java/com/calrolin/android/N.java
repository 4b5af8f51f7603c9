/*
 * Holds string constants for looking up resources by name. Each nested class pairs a SELF value,
 * which is an Android resource type name ("anim", "drawable", "layout", "id" or "string"), with
 * entry names of that type. The constants hold only names, so a renamed resource file or view id
 * breaks the lookup only when the app runs, not when it compiles.
 */
package com.calrolin.android;

public final class N {

    /**
     * Animation names come in IN/OUT pairs, one pair for each direction prefix, so the entering
     * and leaving views of a transition can use matching resources.
     */
    public static final class Anim {
        public static final String SELF = "anim";

        public static final String ANIM_D2U_IN = "d2uin";
        public static final String ANIM_D2U_OUT = "d2uout";

        public static final String ANIM_L2R_IN = "l2rin";
        public static final String ANIM_L2R_OUT = "l2rout";

        public static final String ANIM_R2L_IN = "r2lin";
        public static final String ANIM_R2L_OUT = "r2lout";

        public static final String ANIM_U2D_IN = "u2din";
        public static final String ANIM_U2D_OUT = "u2dout";
    }

    /**
     * Drawable names for the payment screens: a back image, on and off backgrounds for a
     * payment-method row, the pay action image, and one currency icon each for USD, BRL, TRY, CNY
     * and TWD.
     */
    public static final class Drawable {
        public static final String SELF = "drawable";

        public static final String DRAW_PAY_BACK = "mobilev2_337_payback2";

        public static final String DRAW_PAY_METHOD_BG_ON = "mobilev2_337_paymethod_bg_on_2";

        public static final String DRAW_PAY_METHOD_BG_OFF = "mobilev2_337_paymethod_bg_off_2";

        public static final String DRAW_PAY_METHOD_DOPAY = "mobilev2_337_pay_method_dopay";

        /**
         * Only these five currencies have an icon constant; a currency with no entry here has no
         * icon name to look up.
         */
        public static final String DRAW_CURRENCY_USD = "mobilev2_337_currency_usd";

        public static final String DRAW_CURRENCY_BRL = "mobilev2_337_currency_brl";

        public static final String DRAW_CURRENCY_TRY = "mobilev2_337_currency_try";

        public static final String DRAW_CURRENCY_CNY = "mobilev2_337_currency_cny";

        public static final String DRAW_CURRENCY_TWD = "mobilev2_337_currency_twd";

    }

    /**
     * Layout names for the channel list screens, the amount and package picker, the currency
     * picker row, and the user login and welcome pages.
     */
    public static final class Layout {
        public static final String SELF = "layout";

        // 支付列表页面
        public static final String LAYOUT_PAY_LISTCHANNELS_PACKAGE = "mobilev2_337_pay_listchannels_packages";

        public static final String LAYOUT_PAY_LISTCHANNELS = "mobilev2_337_pay_listchannels";

        public static final String LAYOUT_PAY_LISTCHANNELSITEM = "mobilev2_337_pay_listchannelsitem";

        public static final String LAYOUT_PAY_FROM_PC = "mobilev2_337_act_payfrompc";

        // 支付方式选择金额页面
        public static final String LAYOUT_PAY_SHOWPACKAGE = "mobilev2_337_pay_showpackage";

        public static final String LAYOUT_PAY_SHOWPACKAGE_ITEM = "mobilev2_337_pay_showpackage_item";

        public static final String LAYOUT_PAYINPUT_SELECT_BG = "mobilev2_337_payinput_select_bg";

        public static final String LAYOUT_PAY_CURRENCY_SELECT = "mobilev2_337_currency_select_item";

        public static final String LAYOUT_USERPAGE = "mobilev2_337_user_login";

        public static final String LAYOUT_USER_WELCOME = "mobilev2_337_user_welcome";

    }

    /**
     * View id names used inside the layouts above, grouped by the screen they belong to.
     */
    public static final class Id {

        public static final String SELF = "id";

        public static final String ID_BACK = "mobilev2_337_back";

        public static final String ID_BACK_PACKAGE = "mobilev2_337_back_package";

        public static final String ID_DES = "mobilev2_337_des";

        /**
         * The three list ids below have different values: ID_PAY_LISTVIEW_PACK and
         * ID_PAY_LISTVIEW_PACKAGE do not name the same view, despite their similar names.
         */
        public static final String ID_PAY_LISTVIEW = "mobilev2_337_pay_listview";

        public static final String ID_PAY_LISTVIEW_PACK = "mobilev2_337_pay_listview_package";

        public static final String ID_PAY_LISTVIEW_PACKAGE = "mobilev2_337_pay_packages_list";

        public static final String ID_PAY_PC = "mobilev2_337_paybypc";

        public static final String ID_PAY_FROM_PC_ID_NOTICE = "mobilev2_337_pay_from_pc_id_notice";

        // 金额列表项的元素
        public static final String ID_PAY_SHOWPACKAGE_ITEM_CURRENCY = "mobilev2_337_pay_showpackage_currency";

        public static final String ID_PAY_SHOWPACKAGE_ITEM_GROSS = "mobilev2_337_pay_showpackage_gross";

        public static final String ID_PAY_SHOWPACKAGE_ITEM_AMOUNT = "mobilev2_337_pay_showpackage_amount";

        public static final String ID_PAY_SHOWPACKAGE_ITEM_DES = "mobilev2_337_pay_showpackage_des";

        // 用户买币输入金额的元素
        public static final String ID_PAY_MOUNT = "mobilev2_337_pay_mount";

        public static final String ID_PAYINPUT_SELECT_TEXT = "mobilev2_337_payinput_select_text";

        public static final String ID_CURRENCY_SELECT = "mobilev2_337_currency_select";

        public static final String ID_CURRENCY_SELECT_PACKAGE = "mobilev2_337_currency_select_package";

        /**
         * ID_CURRENCY_SELECT_TEXT and ID_PAY_CURRENCY_SELECT_TEXT hold the same value, so both
         * resolve to the same view; changing only one of them makes them point at different views.
         */
        public static final String ID_CURRENCY_SELECT_TEXT = "mobilev2_337_currency_select_text";

        public static final String ID_PAY_CURRENCY_SELECT_TEXT_PACKAGE = "mobilev2_337_currency_select_text_package";

        public static final String ID_PAY_CURRENCY_SELECT_TEXT = "mobilev2_337_currency_select_text";

        public static final String ID_PAY_CURRENCY_SELECT_PACKAGE = "mobilev2_337_currency_select_img_package";

        public static final String ID_PAY_CURRENCY_SELECT_IMG = "mobilev2_337_currency_select_img";

        // 用户系统相关（登陆页面组件）
        public static final String ID_USER_PAGE_FLIP = "mobilev2_337_userflip";

        public static final String ID_USER_EDIT_LOGIN_UNAME = "mobilev2_337_user_login_username_val";

        public static final String ID_USER_EDIT_LOGIN_UPASS = "mobilev2_337_user_login_password_val";

        public static final String ID_USER_BTN_DOLOGIN = "mobilev2_337_user_btn_dologin";

        public static final String ID_USER_BTN_DOREGISTER = "mobilev2_337_user_btn_doregister";

        public static final String ID_USER_BTN_FORGOTPASS = "mobilev2_337_user_forgotbtn";

        public static final String ID_USER_BTN_FBLOGIN = "mobilev2_337_user_facebookbtn";

        // 用户系统相关（注册页面组件）
        public static final String ID_USER_EDIT_REGISTER_UEMAIL = "mobilev2_337_user_register_email_val";

        public static final String ID_USER_EDIT_REGISTER_UNAME = "mobilev2_337_user_register_username_val";

        public static final String ID_USER_EDIT_REGISTER_UPASS = "mobilev2_337_user_register_password_val";

        public static final String ID_USER_EDIT_REGISTER_UREPASS = "mobilev2_337_user_register_repass_val";

        public static final String ID_USER_BTN_BACKLOGIN = "mobilev2_337_user_btn_backlogin";

        public static final String ID_USER_BTN_GOLOGIN = "mobilev2_337_user_btn_gologin";

        // 欢迎页面
        public static final String ID_USER_WELCOME_BTN = "mobilev2_337_user_welcome_btn";

        public static final String ID_USER_WELCOME_MSG = "mobilev2_337_user_welcome_msg";

    }

    /**
     * Names of the string resources for the login and register messages: wrong credentials,
     * network timeout, success, register failure, empty username, email or password, mismatched
     * repeat password, and forgotten password.
     */
    public static final class Str {
        public static final String SELF = "string";

        public static final String STR_ERROR_LOGIN = "user_nameorpasswrong";

        public static final String STR_ERROR_CONNECT = "sys_network_timeout";

        public static final String STR_USER_OK = "user_ok";

        public static final String STR_ERROR_REGISTER = "user_register_failed";

        public static final String STR_ERROR_UNAMEEMPTY = "user_username_empty_error";

        public static final String STR_ERROR_UEMAILEMPTY = "user_email_empty_error";

        public static final String STR_ERROR_UPASSEMPTY = "user_password_empty_error";

        public static final String STR_ERROR_UREPASSERROR = "user_repassword_error";

        public static final String STR_USER_FORGOTPASS = "user_forgotpass";

    }
}
