package com.symeto.baki;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int Theme_Baki = 2131296266;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2130968582;
    }
}
