package cn.tornerio.wanmu;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static final int app_name = 2131623964;
    }

    public static final class color {
        private color() {}
        public static final int wanmu_bg = 2131034283;
        public static final int wanmu_green = 2131034284;
    }

    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;
    }

    public static final class style {
        private style() {}
        public static final int Base_Theme_Wanmu = 2131689546;
        public static final int Theme_Wanmu = 2131689743;
    }

    public static final class xml {
        private xml() {}
        public static final int network_security_config = 2131820545;
    }
}
