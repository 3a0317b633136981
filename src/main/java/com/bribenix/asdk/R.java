package com.bribenix.asdk;

public final class R {
    private R() {}

    public static final class dimen {
        /**  Default screen margins.
    	 */
        public static final int activity_horizontal_margin = 2131165258;
        public static final int activity_vertical_margin = 2131165259;

        private dimen() {}
    }
    public static final class drawable {
        public static final int app_icon = 2131230803;
        /** Application icon.
         */
        public static final int ic_launcher = 2131230835;

        private drawable() {}
    }
    public static final class string {

        private string() {}
        public static final int action_settings = 2131689503;
        public static final int app_name = 2131689507;
        public static final int aihelp_appid = 2131689504;
        public static final int aihelp_appkey = 2131689505;
        public static final int aihelp_domain = 2131689506;
        public static final int facebook_app_id = 2131689517;
        public static final int fb_login_protocol_scheme = 2131689518;
        public static final int server_client_id = 2131689838;
    }
}
