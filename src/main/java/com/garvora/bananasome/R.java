package com.garvora.bananasome;

public final class R {
    private R() {
    }

    public static final class string {
        public static int default_web_client_id = 2131689540;
        public static int gcm_defaultSenderId = 2131689572;
        public static int google_api_key = 2131689574;
        public static int google_app_id = 2131689575;
        public static int google_crash_reporting_api_key = 2131689576;
        public static int google_storage_bucket = 2131689577;
        public static int project_id = 2131689593;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131755172;
        public static int NormalTheme = 2131755173;

        private style() {
        }
    }

    public static final class drawable {
        public static int android12splash = 2131165263;
        public static int background = 2131165264;
        public static int launch_background = 2131165311;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }
}
