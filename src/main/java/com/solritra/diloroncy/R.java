package com.solritra.diloroncy;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131099682;
        public static int green = 2131099712;
        public static int icon_bg = 2131099715;
        public static int logo_bg = 2131099716;

        private color() {}
    }

    public static final class drawable {
        public static int ic_logo_foreground = 2131230840;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int no_connection = 2131624002;

        private string() {}
    }

    public static final class style {
        public static int Theme_Diloroncy = 2131689745;
        public static int Theme_Diloroncy_Starting = 2131689746;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131820544;
        public static int network_security_config = 2131820545;

        private xml() {}
    }
}
