package com.vk.api.sdk;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}
        public static final int com_vk_sdk_init_provider_enabled = 0x7f030003;
    }

    public static final class id {
        private id() {}
        public static final int progress = 0x7f07009c;
        public static final int webView = 0x7f0700e2;
    }

    public static final class layout {
        private layout() {}
        public static final int vk_webview_auth_dialog = 0x7f0a003f;
    }

    public static final class string {
        private string() {}
        public static final int vk_captcha_hint = 0x7f0e0046;
        public static final int vk_confirm = 0x7f0e0047;
        public static final int vk_message_login_error = 0x7f0e0048;
        public static final int vk_retry = 0x7f0e0049;
    }

    public static final class style {
        private style() {}
        public static final int VK_Transparent = 0x7f0f0120;
    }
}
