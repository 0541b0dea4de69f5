package android.support.v7.recyclerview;

/**
 * Each RecyclerView_ constant is the slot of its attribute in the RecyclerView array, not its
 * declaration order.
 */
public final class R {
    public static final class styleable {
        public static final int[] RecyclerView;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 1;
        public static final int RecyclerView_reverseLayout = 3;
        public static final int RecyclerView_spanCount = 2;
        public static final int RecyclerView_stackFromEnd = 4;

        static
        {
            RecyclerView = new int[] { 16842948, 2130771977, 2130771978, 2130771979, 2130771980 };
        }
    }
}
