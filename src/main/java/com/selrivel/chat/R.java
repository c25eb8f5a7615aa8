package com.selrivel.chat;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int gupt_splash_bg = 2131099717;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131230839;
        public static int ic_launcher_foreground = 2131230840;
        public static int ic_launcher_monochrome = 2131230841;
        public static int ic_stat_gupt = 2131230842;
        public static int launch_background = 2131230843;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }
    public static final class raw {
        private raw() {}
        public static int gupt_calling_america = 2131623937;
        public static int gupt_calling_bubbles = 2131623938;
        public static int gupt_calling_classic = 2131623939;
        public static int gupt_calling_europe = 2131623940;
        public static int gupt_calling_india = 2131623941;
        public static int gupt_calling_melody = 2131623942;
        public static int gupt_calling_pulse = 2131623943;
        public static int gupt_calling_space = 2131623944;
        public static int gupt_msg_bubble = 2131623945;
        public static int gupt_msg_chime = 2131623946;
        public static int gupt_msg_deskbell = 2131623947;
        public static int gupt_msg_ding = 2131623948;
        public static int gupt_msg_drop = 2131623949;
        public static int gupt_msg_glass = 2131623950;
        public static int gupt_msg_knock = 2131623951;
        public static int gupt_msg_marimba = 2131623952;
        public static int gupt_msg_ping = 2131623953;
        public static int gupt_msg_pop = 2131623954;
        public static int gupt_msg_swoosh = 2131623955;
        public static int gupt_msg_triad = 2131623956;
        public static int gupt_ring_bansuri = 2131623957;
        public static int gupt_ring_bells = 2131623958;
        public static int gupt_ring_classic = 2131623959;
        public static int gupt_ring_crystal = 2131623960;
        public static int gupt_ring_digital = 2131623961;
        public static int gupt_ring_electro = 2131623962;
        public static int gupt_ring_fanfare = 2131623963;
        public static int gupt_ring_harp = 2131623964;
        public static int gupt_ring_marimba = 2131623965;
        public static int gupt_ring_retro = 2131623966;
        public static int gupt_ring_sunrise = 2131623967;
        public static int gupt_ring_waves = 2131623968;
        public static int isrg_root_x1 = 2131623969;
        public static int keep = 2131623970;
    }
    public static final class string {
        private string() {}
        public static int firebase_database_url = 2131689550;
        public static int gcm_defaultSenderId = 2131689551;
        public static int google_api_key = 2131689555;
        public static int google_app_id = 2131689556;
        public static int google_crash_reporting_api_key = 2131689557;
        public static int google_storage_bucket = 2131689558;
        public static int project_id = 2131689561;
    }
    public static final class style {
        private style() {}
        public static int LaunchTheme = 2131755171;
        public static int NormalTheme = 2131755172;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int network_security_config = 2131886085;
    }
}
