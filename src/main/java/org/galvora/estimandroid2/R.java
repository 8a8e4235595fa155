package org.galvora.estimandroid2;

public final class R {
    public static final class attr {}
    public static final class drawable {
        public static final int ic_action_discard=0x7f020000;
        public static final int ic_action_edit=0x7f020001;
        public static final int icon=0x7f020002;
    }
    public static final class style {
        public static final int DarkTheme=0x7f040000;
    }
    public static final class xml {
        public static final int device_filter=0x7f030000;
    }
}
