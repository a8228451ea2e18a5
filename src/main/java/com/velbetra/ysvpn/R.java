package com.velbetra.ysvpn;

public final class R {
	public static final class attr {
	}

	public static final class dimen {
		public static final int body_text_size = 0x7f050000;
	}

	public static final class drawable {
		public static final int default_bg = 0x7f020000;
		public static final int divider_horizontal = 0x7f020001;
		public static final int icon = 0x7f020002;
		public static final int logo = 0x7f020003;
		public static final int option = 0x7f020004;
		public static final int option_bg = 0x7f020005;
		public static final int option_normal = 0x7f020006;
		public static final int option_pressed = 0x7f020007;
		public static final int option_selected = 0x7f020008;
	}

	public static final class id {
		public static final int connect = 0x7f090006;
		public static final int disconnect = 0x7f090000;
		public static final int links = 0x7f090001;
		public static final int menu_about = 0x7f090010;
		public static final int menu_close = 0x7f090013;
		public static final int menu_disconn = 0x7f09000b;
		public static final int menu_exit = 0x7f090011;
		public static final int menu_feedback = 0x7f09000c;
		public static final int menu_help = 0x7f09000f;
		public static final int menu_hide = 0x7f09000d;
		public static final int menu_reload = 0x7f090012;
		public static final int menu_signup = 0x7f09000e;
		public static final int option = 0x7f090007;
		public static final int password_value = 0x7f090004;
		public static final int save_password = 0x7f090005;
		public static final int serverlist = 0x7f090002;
		public static final int skip = 0x7f090009;
		public static final int splash_text = 0x7f090008;
		public static final int username_value = 0x7f090003;
		public static final int webview = 0x7f09000a;
	}

	public static final class layout {
		public static final int conned = 0x7f030000;
		public static final int login = 0x7f030001;
		public static final int splash = 0x7f030002;
		public static final int webview = 0x7f030003;
	}

	public static final class menu {
		public static final int conned_menu = 0x7f080000;
		public static final int login_menu = 0x7f080001;
		public static final int webview_menu = 0x7f080002;
	}

	public static final class raw {
		public static final int serverlist = 0x7f040000;
	}

	public static final class string {
		public static final int app_name = 0x7f060000;
		public static final int btn_cancel = 0x7f060008;
		public static final int btn_connect = 0x7f060007;
		public static final int btn_disconnect = 0x7f060009;
		public static final int btn_skip = 0x7f060001;
		public static final int error_auth = 0x7f060010;
		public static final int error_challenge = 0x7f060013;
		public static final int error_connection_failed = 0x7f060011;
		public static final int error_no_error = 0x7f06000f;
		public static final int error_negotiation_failed = 0x7f060016;
		public static final int error_onnection_lost = 0x7f060017;
		public static final int error_remote_hung_up = 0x7f060014;
		public static final int error_remote_ppp_hung_up = 0x7f060015;
		public static final int error_unknown = 0x7f060018;
		public static final int error_unknown_server = 0x7f060012;
		public static final int menu_about = 0x7f060029;
		public static final int menu_charge = 0x7f060025;
		public static final int menu_check = 0x7f060020;
		public static final int menu_clear = 0x7f06001f;
		public static final int menu_close = 0x7f06002d;
		public static final int menu_connect = 0x7f060021;
		public static final int menu_disconn = 0x7f060022;
		public static final int menu_exit = 0x7f06002a;
		public static final int menu_feedback = 0x7f060026;
		public static final int menu_help = 0x7f060028;
		public static final int menu_hide = 0x7f060027;
		public static final int menu_home = 0x7f06002b;
		public static final int menu_login = 0x7f060023;
		public static final int menu_reload = 0x7f06002c;
		public static final int menu_signup = 0x7f060024;
		public static final int msg_checkstatus = 0x7f06001a;
		public static final int msg_clear = 0x7f06001b;
		public static final int msg_connected = 0x7f060019;
		public static final int password_colon = 0x7f060005;
		public static final int quick_links = 0x7f06002e;
		public static final int save_password = 0x7f060006;
		public static final int serverlist_colon = 0x7f060003;
		public static final int state_connected = 0x7f06000d;
		public static final int state_connecting = 0x7f06000b;
		public static final int state_disconnecting = 0x7f06000c;
		public static final int state_failed = 0x7f06000e;
		public static final int state_idle = 0x7f06000a;
		public static final int text_update = 0x7f060002;
		public static final int tip_input_password = 0x7f06001e;
		public static final int tip_input_username = 0x7f06001d;
		public static final int tip_select_server = 0x7f06001c;
		public static final int username_colon = 0x7f060004;
	}

	public static final class style {
		public static final int TextAppearance_WindowTitle = 0x7f070000;
		public static final int WindowTitle = 0x7f070001;
	}
}
