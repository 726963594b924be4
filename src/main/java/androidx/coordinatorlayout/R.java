package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130968883;
        public static int keylines = 2130969157;
        public static int layout_anchor = 2130969168;
        public static int layout_anchorGravity = 2130969169;
        public static int layout_behavior = 2130969170;
        public static int layout_dodgeInsetEdges = 2130969219;
        public static int layout_insetEdge = 2130969229;
        public static int layout_keyline = 2130969230;
        public static int statusBarBackground = 2130969577;

        private attr() {}
    }

    public static final class id {
        public static int bottom = 2131361904;
        public static int end = 2131362012;
        public static int left = 2131362143;
        public static int none = 2131362229;
        public static int right = 2131362272;
        public static int start = 2131362343;
        public static int top = 2131362404;

        private id() {}
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131952747;

        private style() {}
    }

    public static final class styleable {
        public static int CoordinatorLayout_Layout_android_layout_gravity;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_keylines;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout;
        public static int[] CoordinatorLayout_Layout;

        private styleable() {}

        static {
            CoordinatorLayout = new int[] {R.attr.keylines, R.attr.statusBarBackground};
            CoordinatorLayout_Layout = new int[] {16842931, R.attr.layout_anchor, R.attr.layout_anchorGravity, R.attr.layout_behavior, R.attr.layout_dodgeInsetEdges, R.attr.layout_insetEdge, R.attr.layout_keyline};
        }
    }
}
