package jp.co.zennedor.lyrimokit;

public final class R {
    public static final class attr {
        public static final int baseTextColor = 0x7f010069;
        public static final int landscapeTextSizeMultiplier = 0x7f01006c;
        public static final int lyricsMode = 0x7f01006b;
        public static final int minTextSize = 0x7f01006d;
        public static final int notFoundText = 0x7f01006f;
        public static final int overTextColor = 0x7f01006a;
        public static final int restorationAutoScroll = 0x7f01006e;
    }

    public static final class id {
        public static final int INTERNAL_BASE_CONTAINER_ID = 0x7f0f0000;
        public static final int INTERNAL_FOOTER_CONTAINER_ID = 0x7f0f0001;
        public static final int INTERNAL_HEADER_CONTAINER_ID = 0x7f0f0002;
        public static final int INTERNAL_MAIN_CONTAINER_ID = 0x7f0f0003;
        public static final int none = 0x7f0f005a;
        public static final int line = 0x7f0f005d;
        public static final int text = 0x7f0f0035;
    }

    public static final class string {
        public static final int API_SERVER_DEV = 0x7f080014;
        public static final int API_SERVER_LYRIMO = 0x7f080015;
        public static final int API_SERVER_PRE = 0x7f080016;
        public static final int API_SERVER_PRO = 0x7f080017;
        public static final int API_URI_AUTHENTICATION = 0x7f080018;
        public static final int API_URI_LYRICS = 0x7f080019;
        public static final int API_URI_REQUEST_LYRICS_TYPE_DIRECT = 0x7f08001a;
        public static final int API_URI_REQUEST_LYRICS_TYPE_SEARCH = 0x7f08001b;
        public static final int API_URI_SEARCH_LYRICS = 0x7f08001c;
        public static final int API_VERSION = 0x7f08001d;
    }

    public static final class styleable {
        public static final int[] LyrimoView;
        public static final int LyrimoView_android_gravity;
        public static final int LyrimoView_android_lineSpacingMultiplier;
        public static final int LyrimoView_android_shadowColor;
        public static final int LyrimoView_android_shadowDx;
        public static final int LyrimoView_android_shadowDy;
        public static final int LyrimoView_android_shadowRadius;
        public static final int LyrimoView_android_textSize;
        public static final int LyrimoView_android_textStyle;
        public static final int LyrimoView_android_typeface;
        public static final int LyrimoView_baseTextColor;
        public static final int LyrimoView_landscapeTextSizeMultiplier;
        public static final int LyrimoView_lyricsMode;
        public static final int LyrimoView_minTextSize;
        public static final int LyrimoView_notFoundText;
        public static final int LyrimoView_overTextColor;
        public static final int LyrimoView_restorationAutoScroll;

        static {
            LyrimoView_android_gravity = 3;
            LyrimoView_android_lineSpacingMultiplier = 8;
            LyrimoView_android_shadowColor = 4;
            LyrimoView_android_shadowDx = 5;
            LyrimoView_android_shadowDy = 6;
            LyrimoView_android_shadowRadius = 7;
            LyrimoView_android_textSize = 0;
            LyrimoView_android_textStyle = 2;
            LyrimoView_android_typeface = 1;
            LyrimoView_baseTextColor = 9;
            LyrimoView_landscapeTextSizeMultiplier = 12;
            LyrimoView_lyricsMode = 11;
            LyrimoView_minTextSize = 13;
            LyrimoView_notFoundText = 15;
            LyrimoView_overTextColor = 10;
            LyrimoView_restorationAutoScroll = 14;
            LyrimoView = new int[]{
                    0x01010095, 0x01010096, 0x01010097, 0x010100af,
                    0x01010161, 0x01010162, 0x01010163, 0x01010164,
                    0x01010218, 0x7f010069, 0x7f01006a, 0x7f01006b,
                    0x7f01006c, 0x7f01006d, 0x7f01006e, 0x7f01006f
            };
        }
    }
}
