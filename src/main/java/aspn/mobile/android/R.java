package aspn.mobile.android;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f0a0000;
        public static final int activity_vertical_margin=0x7f0a0001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f0200ed;
    }
    public static final class id {
        public static final int cancel_report=0x7f0700b3;
        public static final int report_text=0x7f0700b1;
        public static final int send_report=0x7f0700b2;
    }
    public static final class layout {
        public static final int activity_main=0x7f030022;
        public static final int bug_report_view=0x7f03002b;
    }
    public static final class menu {
        public static final int main=0x7f0d0002;
    }
    public static final class string {
        public static final int action_settings=0x7f050021;
        public static final int app_name=0x7f050020;
        public static final int hello_world=0x7f050022;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090004;
        public static final int AppTheme=0x7f090005;
    }
}
