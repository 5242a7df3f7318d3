package com.velteren.app;

public final class R {
    private R() {}

    public static final class mipmap { public static int ic_launcher = 2131623936; private mipmap() {} }

    public static final class drawable {
        public static int ic_home     = 2131165331;
        public static int ic_map      = 2131165338;
        public static int ic_calendar = 2131165320;
        public static int ic_news     = 2131165344;
        public static int ic_globe    = 2131165330;
        public static int ic_bell     = 2131165319;
        public static int ic_more     = 2131165339;
        public static int ic_stat     = 2131165346;
        public static int ic_user     = 2131165347;
        public static int splash      = 2131165421;
        public static int logo_bg     = 2131165348;
        public static int ic_logo     = 2131165334;
        public static int ic_dashboard = 2131165329;
        public static int ic_inbox    = 2131165332;
        private drawable() {}
    }

    public static final class color {
        public static int nav_tint = 2131034864;
        public static int nav_item = 2131034863;
        public static int ink = 2131034209;
        public static int surface = 2131034882;
        public static int ic_bg = 2131034208;
        public static int muted = 2131034862;
        public static int page = 2131034867;
        public static int line = 2131034210;
        public static int brand = 2131034145;
        private color() {}
    }

    public static final class menu {
        public static int bottom_nav = 2131558400;
        public static int toolbar_partner = 2131558401;
        private menu() {}
    }

    public static final class id {
        public static int id_layout = 2131230914;
        public static int swipe = 2131231129;
        public static int progress = 2131231058;
        public static int login_id = 2131230939;
        public static int login_btn = 2131230938;
        public static int act_bell = 2131230768;
        public static int toolbar_line = 2131231166;
        public static int toolbar = 2131231165;
        public static int web = 2131231190;
        public static int pw_layout = 2131231061;
        public static int login_pw = 2131230941;
        public static int remember = 2131231065;
        public static int forgot = 2131230896;
        public static int join = 2131230925;
        public static int login_progress = 2131230940;
        public static int error = 2131230878;
        public static int bottom_nav = 2131230808;
        public static int nav_home = 2131231003;
        public static int nav_homepage = 2131231004;
        public static int nav_news = 2131231009;
        public static int nav_leads = 2131231005;
        public static int nav_calendar = 2131231001;
        public static int nav_dashboard = 2131231002;
        public static int nav_map = 2131231006;
        public static int nav_more = 2131231007;
        public static int nav_notices = 2131231010;
        public static int nav_my = 2131231008;
        private id() {}
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int login_title = 2131755070;
        public static int login_id = 2131755065;
        public static int login_pw = 2131755067;
        public static int login_btn = 2131755063;
        public static int login_remember = 2131755068;
        public static int login_forgot = 2131755064;
        public static int login_join = 2131755066;
        public static int login_sub = 2131755069;
        private string() {}
    }

    public static final class style {
        public static int OneulTheme = 2131820854;
        public static int SplashTheme = 2131820948;
        private style() {}
    }
}
