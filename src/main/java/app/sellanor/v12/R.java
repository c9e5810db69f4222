package app.sellanor.v12;

public final class R {

    public static final class layout {
        public static final int widget_signal = 0x7f030001;
        public static final int widget_news   = 0x7f030000;
    }

    public static final class mipmap {
        public static final int ic_launcher            = 0x7f040000;
        public static final int ic_launcher_foreground = 0x7f040001;
    }

    public static final class xml {
        public static final int widget_info      = 0x7f050000;
        public static final int widget_news_info = 0x7f050001;
    }

    public static final class color {
        public static final int ic_launcher_background = 0x7f010000;
    }

    public static final class id {
        public static final int widget_root           = 0x7f020006;
        public static final int widget_price          = 0x7f020005;
        public static final int widget_bias           = 0x7f020000;
        public static final int widget_signal         = 0x7f020007;
        public static final int widget_time           = 0x7f020008;
        public static final int widget_news_root      = 0x7f020002;
        public static final int widget_news_title     = 0x7f020004;
        public static final int widget_news_countdown = 0x7f020001;
        public static final int widget_news_time      = 0x7f020003;
    }
}
