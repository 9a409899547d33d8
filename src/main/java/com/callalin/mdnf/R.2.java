package com.callalin.mdnf;

public final class R {
    private R() {
    }
    public static final class array {
        public static int com_google_firebase_crashlytics_build_ids_arch = 2130903040;
        public static int com_google_firebase_crashlytics_build_ids_build_id = 2130903041;
        public static int com_google_firebase_crashlytics_build_ids_lib = 2130903042;

        private array() {
        }
    }

    public static final class drawable {
        public static int unity_static_splash = 2131231470;

        private drawable() {
        }
    }

    public static final class id {
        public static int toast_layout_root = 2131297289;
        public static int toast_text = 2131297290;

        private id() {
        }
    }

    public static final class layout {
        public static int correct_toast = 2131492908;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131689472;
        public static int app_icon_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131886323;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886361;
        public static int default_web_client_id = 2131888131;
        public static int firebase_database_url = 2131888180;
        public static int game_view_content_description = 2131888204;
        public static int gcm_defaultSenderId = 2131888205;
        public static int google_api_key = 2131888210;
        public static int google_app_id = 2131888211;
        public static int google_crash_reporting_api_key = 2131888212;
        public static int google_storage_bucket = 2131888213;
        public static int project_id = 2131888987;

        private string() {
        }
    }

}
