package com.lorletec.atlas;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static final int approve_require = 0x7f01001d;
        public static final int approve_require_interpolator = 0x7f01001e;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int icon_default_back = 0x7f070080;
        public static final int icon_default_blocked = 0x7f070081;
        public static final int icon_default_upgrade = 0x7f070082;
        public static final int icon_default_warning = 0x7f070083;
        public static final int policy_dialog_btn_corner = 0x7f0700ad;
    }

    public static final class id {
        private id() {
        }

        public static final int cb_approve = 0x7f080075;
        public static final int iv_back = 0x7f0800f7;

        public static final int ll_approve = 0x7f080105;

        public static final int ll_title = 0x7f080106;

        public static final int tv_checkbox_text = 0x7f0801e4;
        public static final int tv_confirm = 0x7f0801e5;
        public static final int tv_deny = 0x7f0801e6;
        public static final int tv_detail = 0x7f0801e7;
        public static final int tv_title = 0x7f0801e8;
        public static final int web_view_content = 0x7f080203;
    }

    public static final class layout {
        private layout() {
        }

        public static final int atlas_web_view = 0x7f0b001e;
        public static final int layout_policy_dialog = 0x7f0b0053;
    }

    public static final class string {
        private string() {
        }

        public static final int agree_and_continue = 0x7f0f001d;
        public static final int cancel = 0x7f0f0024;

        public static final int default_connector = 0x7f0f002a;

        public static final int default_last_connector = 0x7f0f002d;

        public static final int default_policy_message = 0x7f0f002e;

        public static final int default_policy_title = 0x7f0f002f;

        public static final int default_prefix = 0x7f0f0030;

        public static final int default_suffix = 0x7f0f0031;

        /** 详细信息 */
        public static final int details = 0x7f0f0033;

        public static final int disagree = 0x7f0f003a;

        /** 退出 */
        public static final int exit = 0x7f0f003d;

        /** 加载信息 */
        public static final int loading = 0x7f0f0052;

        /** 消息 */
        public static final int message = 0x7f0f0082;


        public static final int ok = 0x7f0f00b7;

        /** 升级 */
        public static final int upgrade = 0x7f0f00d0;

        /** 警告 */
        public static final int warning = 0x7f0f00d2;

        public static final int permission_require = 0x7f0f00c4;

        public static final int permission_require_text = 0x7f0f00c5;


        public static final int go_to_setting = 0x7f0f0042;

    }

    public static final class style {
        private style() {
        }

        public static final int EntryProxyTheme = 0x7f10011b;
    }

    public static final class xml {
        private xml() {
        }

        public static final int config = 0x7f120000;
        public static final int network_security_config = 0x7f120001;
    }
}
