package ag.sportradar.android.sdk;

public final class R {
    public static final class attr {
        public static final int circleCrop = 2130772198;
        public static final int imageAspectRatio = 2130772197;
        public static final int imageAspectRatioAdjust = 2130772196;
    }

    public static final class color {
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837671;
    }

    public static final class id {
        public static final int adjust_height = 2131492921;
        public static final int adjust_width = 2131492922;
        public static final int none = 2131492883;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131296262;
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131034131;
        public static final int common_google_play_services_enable_text = 2131034132;
        public static final int common_google_play_services_enable_title = 2131034133;
        public static final int common_google_play_services_install_button = 2131034134;
        public static final int common_google_play_services_install_title = 2131034136;
        public static final int common_google_play_services_notification_ticker = 2131034137;
        public static final int common_google_play_services_unknown_issue = 2131034138;
        public static final int common_google_play_services_unsupported_text = 2131034139;
        public static final int common_google_play_services_update_button = 2131034140;
        public static final int common_google_play_services_update_text = 2131034141;
        public static final int common_google_play_services_update_title = 2131034142;
        public static final int common_open_on_phone = 2131034145;
        public static final int common_signin_button_text = 2131034146;
        public static final int common_signin_button_text_long = 2131034147;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = { 2130772196, 2130772197, 2130772198 };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }
}
