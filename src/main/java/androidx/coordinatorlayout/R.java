package androidx.coordinatorlayout;

/**
 * Resource IDs for AndroidX CoordinatorLayout.
 */
public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
        public static int keylines = 0x7f0300a3;
        public static int statusBarBackground = 0x7f0300f2;
        public static int layout_keyline = 0x7f0300ac;
        public static int layout_anchor = 0x7f0300a7;
        public static int layout_anchorGravity = 0x7f0300a8;
        public static int layout_behavior = 0x7f0300a9;
        public static int layout_dodgeInsetEdges = 0x7f0300aa;
        public static int layout_insetEdge = 0x7f0300ab;
        public static int coordinatorLayoutStyle = 0x7f030067;
    }

    public static final class styleable {
        private styleable() {}
        public static int[] CoordinatorLayout = new int[] { attr.keylines, attr.statusBarBackground };
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int[] CoordinatorLayout_Layout = new int[] {
                android.R.attr.layout_gravity,
                attr.layout_anchor,
                attr.layout_anchorGravity,
                attr.layout_behavior,
                attr.layout_dodgeInsetEdges,
                attr.layout_insetEdge,
                attr.layout_keyline
        };
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
    }

    public static final class style {
        private style() {}
        public static int Widget_Support_CoordinatorLayout = 0x7f0f016b;
    }

    public static final class id {
        private id() {}
        public static int none = 0x7f08007c;
        public static int top = 0x7f0800cf;
        public static int bottom = 0x7f080044;
        public static int left = 0x7f080072;
        public static int right = 0x7f080088;
        public static int start = 0x7f0800b3;
        public static int end = 0x7f08005f;
    }
}
