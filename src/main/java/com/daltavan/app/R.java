package com.daltavan.app;

public final class R {
    private R() {}

    public static final class id {
        public static int web = 2131230906;
        public static int offline = 2131230831;
        public static int progress = 2131230834;
        public static int retry = 2131230839;
        public static int change_server = 2131230787;
        public static int root = 2131230842;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int change_server = 2131558441;
        public static int choose_photo = 2131558442;
        public static int offline_title = 2131558448;
        public static int offline_text = 2131558447;
        public static int server_title = 2131558455;
        public static int cancel = 2131558440;
        public static int ok = 2131558449;
        public static int retry = 2131558452;
        public static int download_started = 2131558444;
        public static int download_failed = 2131558443;
        public static int saved_to_downloads = 2131558453;
        public static int no_app_for_link = 2131558445;
        public static int no_upi_app = 2131558446;
        public static int background_title = 2131558432;
        public static int background_text = 2131558431;
        public static int background_allow = 2131558429;
        public static int background_later = 2131558430;
        public static int update_title = 2131558465;
        public static int update_text = 2131558464;
        public static int update_downloading = 2131558460;
        public static int update_ready_title = 2131558463;
        public static int update_ready_text = 2131558462;
        public static int update_failed = 2131558461;
        public static int update_channel = 2131558457;
        public static int update_channel_text = 2131558458;
        public static int update_download_title = 2131558459;
        public static int reminders_channel = 2131558450;
        public static int reminders_channel_text = 2131558451;

        private string() {}
    }

    public static final class color {
        public static int ink = 2131034168;
        public static int muted = 2131034181;
        public static int background = 2131034141;
        public static int brand = 2131034146;
        public static int ic_launcher_background = 2131034167;

        private color() {}
    }

    public static final class drawable {
        public static int ic_notification = 2131165277;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131755009;
        public static int data_extraction_rules = 2131755008;

        private xml() {}
    }

    public static final class style {
        public static int Theme_Bhageeradha = 2131624202;

        private style() {}
    }
}
