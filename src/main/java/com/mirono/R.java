package com.mirono;

public final class R {
    public static final int AndLua1 = 0x7f030003;
    public static final int AndLua10 = 0x7f03000c;
    public static final int AndLua11 = 0x7f03000d;
    public static final int AndLua12 = 0x7f03000e;
    public static final int AndLua13 = 0x7f03000f;
    public static final int AndLua14 = 0x7f030010;
    public static final int AndLua15 = 0x7f030011;
    public static final int AndLua16 = 0x7f030012;
    public static final int AndLua17 = 0x7f030013;
    public static final int AndLua18 = 0x7f030007;
    public static final int AndLua19 = 0x7f030015;
    public static final int AndLua2 = 0x7f030004;
    public static final int AndLua3 = 0x7f030005;
    public static final int AndLua4 = 0x7f030006;
    public static final int AndLua5 = 0x7f030001;
    public static final int AndLua6 = 0x7f030008;
    public static final int AndLua7 = 0x7f030009;
    public static final int AndLua8 = 0x7f03000a;
    public static final int AndLua9 = 0x7f03000b;
    public final static int Theme_Black = 0x7f030010;
    public final static int Theme_Blue = 0x7f030001;
    public final static int Theme_Brown = 0x7f03000a;
    public final static int Theme_Cyan = 0x7f030012;
    public final static int Theme_Dark_Blue = 0x7f030003;
    public final static int Theme_Dark_Brown = 0x7f03000b;
    public final static int Theme_Dark_Gray = 0x7f030006;
    public final static int Theme_Dark_Orange = 0x7f03000e;
    public final static int Theme_Dark_Red = 0x7f030008;
    public final static int Theme_Gray = 0x7f030005;
    public final static int Theme_Green = 0x7f030011;
    public final static int Theme_Light_Gray = 0x7f03000f;
    public final static int Theme_Orange = 0x7f03000d;
    public final static int Theme_Pink = 0x7f030004;
    public final static int Theme_Purple = 0x7f030013;
    public final static int Theme_Red = 0x7f030009;
    public final static int Theme_Teal = 0x7f030007;
    public final static int Theme_Yellow = 0x7f03000c;
    public static final int andlua = 0x7f030001;

    public static final class raw {
        public static final int android=0x7f020000;

        private raw() {}
    }
    public static final class xml {
        public static final int Spinner=0x7f060004;
        public static final int accessibility_service_config=0x7f040000;
        public static final int andlua_filepaths=0x7f040001;
    }
    public static final class style {
        public static final int app_theme=0x7f030000;
    }
    public static final class string {
        public static final int accsibility_service_description = 0x7f020000;
    }
    public static final class drawable {
        public static final int icon=0x7f010000;
        public static final int welcome=0x7f010001;
    }
}
