package kr.co.elvotra.ngtp;

/** Application class holding resources (R) references. **/

public final class R {
	private R() {} // prevent instantiation

	public static final class dimen {
		private dimen() {} // prevent instantiation
		public static int fab_margin = 2131165595;
	}
	public static final class id {
		private id() {} // prevent instantiation
		public static int button = 2131296461;
		public static int editText = 2131296617;
		public static int textView = 2131297244;
		public static int textView10 = 2131297245;
		public static int textView11 = 2131297246;
		public static int textView12 = 2131297247;
		public static int textView13 = 2131297248;
		public static int textView14 = 2131297249;
		public static int textView15 = 2131297250;
		public static int textView16 = 2131297251;
		public static int textView17 = 2131297252;
		public static int textView3 = 2131297253;
		public static int textView4 = 2131297254;
		public static int textView5 = 2131297255;
		public static int textView6 = 2131297256;
		public static int textView7 = 2131297257;
		public static int textView8 = 2131297258;
		public static int textView9 = 2131297259;
	}
	public static final class layout {
		private layout() {} // prevent instantiation
		public static int activity_popup_landscape = 2131492894;
		public static int activity_popup_noti_landscape = 2131492895;
		public static int activity_popup_noti_portrait = 2131492896;
		public static int activity_popup_portrait = 2131492897;
	}
	public static final class string {
		private string() {} // prevent instantiation
		public static int app_name = 2131886324;
		public static int ngtp = 2131888390;
		public static int title_activity_popup3 = 2131889086;
	}
	public static final class style {
		private style() {} // prevent instantiation
		public static int AppTheme = 2131951627;
		public static int AppTheme_AppBarOverlay = 2131951628;
		public static int AppTheme_NoActionBar = 2131951630;
		public static int AppTheme_PopupOverlay = 2131951631;
	}
}
