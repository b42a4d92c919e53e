package tuba.tools.shell;

public final class R {
	private R() {}

	public static final class string {
		private string() {}

		public static final int app_name = 0x7F0D0029,
				pref_shell_default = 0x7F0D0085,
				pref_termtype_default = 0x7F0D0087,
				pref_color_default = 0x7F0D007D,
				pref_initialcommand_default = 0x7F0D0084,
				pref_backaction_default = 0x7F0D007C,
				pref_controlkey_default = 0x7F0D007E,
				pref_fnkey_default = 0x7F0D0081,
				pref_ime_default = 0x7F0D0083,
				pref_fontsize_default = 0x7F0D0082,
				pref_cursorstyle_default = 0x7F0D0080,
				pref_cursorblink_default = 0x7F0D007F,
				pref_statusbar_default = 0x7F0D0086;

		public static final int hello = 0x7F0D0064;
	}

	public static final class drawable {
		private drawable() {}

		public static final int ic_launcher = 0x7F070075;
	}

	public static final class integer {
		private integer() {}

		public static final int pref_orientation_default= 0x7F090006,
				pref_actionbar_default = 0x7F090005;
	}

	public static final class bool {
		private bool() {}

		public static final int pref_mouse_tracking_default = 0x7F040007,
				pref_allow_prepend_path_default = 0x7F040003;

		public static final int pref_alt_sends_esc_default = 0x7F040004,
				pref_use_keyboard_shortcuts_default = 0x7F040008,
				pref_close_window_on_process_exit_default = 0x7F040005,
				pref_verify_path_default = 0x7F04000A,
				pref_do_path_extensions_default = 0x7F040006,
				pref_utf8_by_default_default = 0x7F040009;
	}

}
