package kz.sybevel.atlas.technician;

public final class R {
    private R() {}

    public static final class string {
        public static int app_label = 0x7f080003;
        public static int gps_title = 0x7f080024;
        public static int gps_message = 0x7f080023;
        public static int gps_continue = 0x7f080021;
        public static int gps_deny = 0x7f080022;
        public static int exit_title = 0x7f08001e;
        public static int exit_message = 0x7f08001d;
        public static int stay = 0x7f08003f;
        public static int cancel = 0x7f08000f;
        public static int reload_title = 0x7f08003c;
        public static int reload_message = 0x7f08003b;
        public static int open = 0x7f080032;
        public static int later = 0x7f080025;
        public static int external_title = 0x7f080020;
        public static int external_message = 0x7f08001f;
        public static int close = 0x7f080010;
        public static int apk_title = 0x7f080002;
        public static int apk_message = 0x7f080001;
        public static int open_settings = 0x7f080033;
        public static int pdf_title = 0x7f080037;
        public static int pdf_message = 0x7f080035;
        public static int pdf_download = 0x7f080034;
        public static int pdf_saved = 0x7f080036;
        public static int err_certificate = 0x7f080013;
        public static int err_server = 0x7f08001c;
        public static int err_no_connection = 0x7f080017;
        public static int err_pdf = 0x7f080018;
        public static int err_camera = 0x7f080012;
        public static int err_pdf_save = 0x7f080019;
        public static int err_pdf_tool = 0x7f08001a;
        public static int err_link = 0x7f080015;
        public static int err_no_app = 0x7f080016;
        public static int err_resubmit = 0x7f08001b;
        public static int photo_chooser = 0x7f080038;
        public static int camera_denied = 0x7f08000e;
        public static int err_export_format = 0x7f080014;
        public static int connection_recovery = 0x7f080011;
        public static int recovery_offline = 0x7f08003a;
        public static int recovery_home = 0x7f080039;
        public static int server_status = 0x7f08003d;
        public static int btn_reload = 0x7f080006;
        public static int btn_back = 0x7f080004;
        public static int btn_home = 0x7f080005;
        public static int notice_channel = 0x7f08002a;
        public static int notice_channel_description = 0x7f08002b;
        public static int notice_public = 0x7f08002d;
        public static int notice_tap = 0x7f080030;
        public static int notice_assigned = 0x7f080026;
        public static int notice_unassigned = 0x7f080031;
        public static int notice_rework = 0x7f08002f;
        public static int notice_cancelled = 0x7f080029;
        public static int notice_removed = 0x7f08002e;
        public static int notice_background_title = 0x7f080028;
        public static int notice_background_message = 0x7f080027;
        public static int notice_open_title = 0x7f08002c;

        private string() {}
    }

    public static final class style {
        public static int AtlasBaseTheme = 0x7f090000;
        public static int AtlasTheme = 0x7f090001;

        private style() {}
    }

    public static final class drawable {
        public static int atlas_icon = 0x7f040000;

        public static int notice_icon = 0x7f040007;

        private drawable() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0b0000;
        public static int photo_paths = 0x7f0b0001;

        private xml() {}
    }
}
