package com.evraria.vpn;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2130903042;
        public static int dark_blue = 2130903045;
        public static int white = 2130903061;

        private color() {
        }
    }

    public static final class drawable {
        public static int button_vpn = 2131034117;
        public static int button_vpn_active = 2131034118;
        public static int ic_launcher_background = 2131034204;
        public static int ic_launcher_foreground = 2131034205;
        public static int logo = 2131034206;

        private drawable() {
        }
    }

    public static final class font {
        public static int montserrat = 2131099648;
        public static int montserrat_bold = 2131099649;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int button_android = 2131492864;
        public static int button_apple = 2131492865;
        public static int button_close = 2131492866;
        public static int button_loadconfig = 2131492867;
        public static int button_notifications = 2131492868;
        public static int button_share = 2131492869;
        public static int button_support = 2131492870;
        public static int button_vip = 2131492871;
        public static int button_windows = 2131492872;
        public static int icon_check = 2131492873;
        public static int icon_internet = 2131492874;
        public static int politika = 2131492875;
        public static int soglashenie = 2131492876;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131558401;

        private string() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int file_paths = 2131755010;

        private xml() {
        }
    }
}
