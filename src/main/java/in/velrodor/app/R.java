package in.velrodor.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int velrodor_brand = 2131034175;
        public static int ic_launcher_background = 2131034180;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_velrodor = 2131165300;
        public static int splash = 2131165315;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class raw {
        private raw() {}
        public static int job_bell = 2131558401;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int call_accept = 2131623965;
        public static int call_decline = 2131623966;
        public static int call_incoming = 2131623967;
        public static int channel_booking_updates = 2131623975;
        public static int channel_booking_updates_desc = 2131623976;
        public static int channel_calls = 2131623977;
        public static int channel_calls_desc = 2131623978;
        public static int channel_job_offers = 2131623979;
        public static int channel_job_offers_desc = 2131623980;
        public static int channel_on_job = 2131623981;
        public static int channel_on_job_desc = 2131623982;
        public static int channel_updates = 2131623983;
        public static int channel_updates_desc = 2131623984;
        public static int custom_url_scheme = 2131624003;
        public static int gcm_defaultSenderId = 2131624005;
        public static int google_api_key = 2131624006;
        public static int google_app_id = 2131624007;
        public static int google_crash_reporting_api_key = 2131624008;
        public static int google_storage_bucket = 2131624009;
        public static int job_popup_accept = 2131624010;
        public static int job_popup_later = 2131624011;
        public static int job_popup_title = 2131624012;
        public static int on_job_text = 2131624014;
        public static int on_job_title = 2131624015;
        public static int package_name = 2131624016;
        public static int project_id = 2131624017;
        public static int title_activity_main = 2131624020;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
    }
}
