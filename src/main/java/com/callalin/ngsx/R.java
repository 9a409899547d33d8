package com.callalin.ngsx;

public final class R {

    private R() { /* Never instantiate */
    }

    public static final class string {
        private string() { /* Never instantiate */
        }

        public static int app_name = 2131886324;
    }
}
