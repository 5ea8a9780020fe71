package com.oplus.pcengine;

// 定义R类，用于保存资源ID
public final class R {
    // 构造函数，用于防止外部实例化
    private R() {

    }
    // 静态类，用于定义颜色的ID
    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0502f8;
        public static int purple_500 = 0x7f0502f9;
        public static int purple_700 = 0x7f0502fa;
        public static int teal_200 = 0x7f050307;
        public static int teal_700 = 0x7f050308;
        public static int white = 0x7f05030b;

        private color() {

        }
    }
    // 静态类，用于定义可绘制资源的ID
    public static final class drawable {
        public static int ic_launcher = 0x7f070090;

        private drawable() {

        }
    }
    // 静态类，用于定义字符串的ID
    public static final class string {
        public static int allow = 0x7f0e001b;
        public static int app_name = 0x7f0e001d;
        public static int cancel = 0x7f0e002c;
        public static int channel_name = 0x7f0e002d;
        public static int content_text = 0x7f0e0032;
        public static int content_title = 0x7f0e0033;
        public static int copy_img_service = 0x7f0e0034;
        public static int deny = 0x7f0e0035;
        public static int document_not_install_summary = 0x7f0e0036;
        public static int document_not_install_title = 0x7f0e0037;
        public static int install = 0x7f0e003f;
        public static int launch_document_summary = 0x7f0e0041;
        public static int launch_document_title = 0x7f0e0042;
        public static int notification_access_summary = 0x7f0e00a7;
        public static int notification_access_title = 0x7f0e00a8;
        public static int notification_text = 0x7f0e00a9;
        public static int post_notification_permission_toast = 0x7f0e00af;
        public static int pring_range = 0x7f0e00b0;
        public static int refuse = 0x7f0e00b1;
        public static int system_alert_window_summary = 0x7f0e00b9;
        public static int system_alert_window_title = 0x7f0e00ba;
        public static int user_copy_img_forground_service = 0x7f0e00bb;

        private string() {

        }
    }
    // 静态类，用于定义样式和主题的ID
    public static final class style {
        public static int Theme_PCEngine = 0x7f0f0274;

        private style() {

        }
    }
    // 静态类，用于定义XML配置文件的ID
    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int file_paths = 0x7f110002;

        private xml() {

        }
    }
}
