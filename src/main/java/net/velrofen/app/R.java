package net.velrofen.app;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_login = 0x7f0d001c;
        public static int activity_manager = 0x7f0d001d;
        public static int activity_subscriber = 0x7f0d001e;
        public static int spinner_item = 0x7f0d002b;
    }

    public static final class id {
        private id() {}
        // login
        public static int fUser = 0x7f0a005a;
        public static int fPass = 0x7f0a0059;
        public static int fError = 0x7f0a0058;
        public static int btnLogin = 0x7f0a0041;
        public static int loginProgress = 0x7f0a006c;
        public static int roleManager = 0x7f0a0086;
        public static int roleSubscriber = 0x7f0a0087;
        public static int pwToggle = 0x7f0a0081;
        // manager
        public static int mgrName = 0x7f0a006f;
        public static int mgrLoading = 0x7f0a006e;
        public static int btnLogout = 0x7f0a0042;
        public static int pageHome = 0x7f0a007a;
        public static int pageUsers = 0x7f0a007b;
        public static int pageVpn = 0x7f0a007c;
        public static int tabHome = 0x7f0a00a8;
        public static int tabUsers = 0x7f0a00aa;
        public static int tabVpn = 0x7f0a00ab;
        // page home
        public static int homeContent = 0x7f0a0061;
        // page users
        public static int uSearch = 0x7f0a00c3;
        public static int usersCount = 0x7f0a00c9;
        public static int uSize = 0x7f0a00c4;
        public static int usersList = 0x7f0a00ca;
        public static int btnPrev = 0x7f0a0044;
        public static int btnNext = 0x7f0a0043;
        public static int pagerInfo = 0x7f0a007d;
        // page vpn
        public static int vpnToggle = 0x7f0a00d9;
        public static int vpnStatus = 0x7f0a00d8;
        public static int vpnHint = 0x7f0a00d5;
        public static int vpnBusy = 0x7f0a00d1;
        public static int vpnContent = 0x7f0a00d2;
        public static int vpnTunnelName = 0x7f0a00db;
        public static int vpnStatePill = 0x7f0a00d7;
        public static int vpnTunnelSub = 0x7f0a00dc;
        public static int vpnHandshake = 0x7f0a00d4;
        public static int vpnAddress = 0x7f0a00d0;
        public static int vpnEndpoint = 0x7f0a00d3;
        public static int vpnTraffic = 0x7f0a00da;
        public static int vpnManagedNote = 0x7f0a00d6;
        // subscriber
        public static int subName = 0x7f0a00a4;
        public static int subLoading = 0x7f0a00a2;
        public static int subLogout = 0x7f0a00a3;
        public static int subContent = 0x7f0a00a1;
        public static int subRefresh = 0x7f0a00a5;
    }

    public static final class array {
        private array() {}
        public static int page_sizes = 0x7f030001;
        public static int page_size_values = 0x7f030000;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_screen = 0x7f08005a;
        public static int bg_card = 0x7f080051;
        public static int bg_well = 0x7f08005d;
        public static int bg_field = 0x7f080054;
        public static int bg_btn = 0x7f08004f;
        public static int bg_btn_ghost = 0x7f080050;
        public static int bg_logo = 0x7f080055;
        public static int bg_seg_on = 0x7f08005c;
        public static int bg_seg_off = 0x7f08005b;
        public static int bg_connect_on = 0x7f080053;
        public static int bg_connect_off = 0x7f080052;
        public static int bg_pill_ok = 0x7f080058;
        public static int bg_pill_warn = 0x7f080059;
        public static int bg_pill_danger = 0x7f080056;
        public static int bg_pill_info = 0x7f080057;
        public static int ic_launcher = 0x7f08006c;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f060021;
        public static int surface = 0x7f06005a;
        public static int surface2 = 0x7f06005b;
        public static int well = 0x7f060066;
        public static int stroke = 0x7f060058;
        public static int text = 0x7f060062;
        public static int ink = 0x7f060039;
        public static int muted = 0x7f060046;
        public static int muted2 = 0x7f060047;
        public static int cyan = 0x7f06002c;
        public static int indigo = 0x7f060038;
        public static int success = 0x7f060059;
        public static int warning = 0x7f060065;
        public static int danger = 0x7f06002d;
    }

    public static final class font {
        private font() {}
        public static int cairo_regular = 0x7f090001;
        public static int cairo_semibold = 0x7f090002;
        public static int cairo_bold = 0x7f090000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
        public static int login_title = 0x7f0e0025;
        public static int username = 0x7f0e002b;
        public static int password = 0x7f0e0026;
        public static int login = 0x7f0e0024;
        public static int role_manager = 0x7f0e0027;
        public static int role_subscriber = 0x7f0e0028;
    }

    public static final class style {
        private style() {}
        public static int Theme_DNM = 0x7f0f010a;
    }
}
