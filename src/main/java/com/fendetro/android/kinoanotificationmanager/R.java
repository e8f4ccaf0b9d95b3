package com.fendetro.android.kinoanotificationmanager;

public final class R {
    private R() {}

    public static final class layout {
        public static int one_image_layout = 2131558551;

        private layout() {}
    }

    public static final class id {
        public static int image = 2131362154;
        public static int layout = 2131362170;

        private id() {}
    }
}
