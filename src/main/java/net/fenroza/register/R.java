package net.fenroza.register;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f070000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296258;
        public static int connect = 2131296285;
        public static int searching = 2131296307;
        public static int not_found = 2131296304;
        public static int unreachable = 2131296316;
        public static int starting = 2131296310;
        public static int address_hint = 2131296256;
        public static int bad_address = 2131296259;
        public static int printer_unreachable = 2131296306;
        public static int tablet_printer_none = 2131296313;
        public static int tablet_printer_failed = 2131296312;
        public static int terminal_printer = 2131296315;
        public static int terminal_print_failed = 2131296314;
        public static int find_server = 2131296302;
        public static int local_failed = 2131296303;
        public static int download_share = 2131296292;
        public static int download_blocked = 2131296286;
        public static int download_open = 2131296289;
        public static int download_saved = 2131296290;
        public static int download_saved_title = 2131296291;
        public static int download_no_app = 2131296288;
        public static int download_failed = 2131296287;
        public static int print_job = 2131296305;
        public static int setup_title = 2131296309;
        public static int setup_hint = 2131296308;
    }

    public static final class id {
        private id() {}
        public static int setup = 2131034181;
        public static int setup_progress = 2131034182;
        public static int setup_status = 2131034183;
        public static int gecko = 2131034163;
        public static int address = 2131034150;
        public static int connect_button = 2131034157;
        public static int find_button = 2131034161;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_fenroza = 2130968604;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher_monochrome = 2131230722;
    }

    public static final class xml {
        private xml() {}
        public static int kiosk_admin = 2131492864;
        public static int network_security_config = 2131492865;
    }
}
