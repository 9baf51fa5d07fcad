package com.Elvazo.Inteks.org;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020003;
    }
    public static final class raw {
        public static final int busybox=0x7f040000;
        public static final int dexoptwrapper=0x7f040001;
        public static final int zip=0x7f040002;
        public static final int zipalign=0x7f040003;
    }
    public static final class string {
        public static final int app_name=0x7f050043;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
