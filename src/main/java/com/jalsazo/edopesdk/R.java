package com.jalsazo.edopesdk;

public final class R {

    private R() {
    }

    /**
     * String Literals
     *
     */
    public static final class string {

        private string() {
        }

        public static final int app_name = 2131820586;
    }
}
