package com.solvilin.recomp;

/**
 * Recursos mipmap do app.
 */
public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f010000;
        public static int ic_launcher_round = 0x7f010001;
    }
}
