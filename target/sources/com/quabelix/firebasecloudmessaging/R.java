package com.quabelix.firebasecloudmessaging;

public final class R {
    private R () {
        //cannot be instantiated.
    }

    public static final class drawable {
        private drawable() {
            //cannot be instantiated.
        }
        public static int ic_stat_ic_notification = 2131231213;
    }
}
