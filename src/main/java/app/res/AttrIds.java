/*
 * Defines the attribute resource ids as public static int fields of a final class that holds no
 * state and has no methods. Nearly every field is initialized in its own declaration, which makes
 * it a compile-time constant that referencing classes copy into their own bytecode. Two fields,
 * absListViewStyle and listViewStyle, are declared blank and assigned only in the static
 * initializer at the end, so they behave differently from the rest. Every value shares the high
 * half 0x7F03, and most fields appear in ascending order of value.
 */
package app.res;

/**
 * Attribute resource ids.
 */
public final class AttrIds {

    /**
     * Because this is a constant variable, code that reads it gets the literal 0x7F030001 compiled
     * in, and reading it does not trigger initialization of AttrIds. Changing the value therefore
     * means recompiling every class that uses it.
     */
    public static final int accessibilityFocusable = 0x7F030001;

    /**
     * A blank final with no initializer here, so the compiler must find exactly one assignment in
     * the static block. Since it is not a constant expression, it cannot serve as a case label in
     * a switch. Reads happen at run time and first run the static initializer.
     */
    public static final int absListViewStyle;

    /**
     * Values are not contiguous. Between 0x7F030001 above and 0x7F030024 here, 34 values in the
     * low half are unused by this class.
     */
    public static final int addStatesFromChildren = 0x7F030024;

    /**
     * For example, the step from 0x7F030024 to 0x7F03002B is 7, so the six values 0x25 through
     * 0x2A are skipped.
     */
    public static final int alpha = 0x7F03002B;

    public static final int alwaysDrawnWithCache = 0x7F03002D;

    public static final int animateLayoutChanges = 0x7F03002F;
    /**
     * 0x7F030030 is exactly one above animateLayoutChanges at 0x7F03002F, so the two are adjacent
     * ids.
     */
    public static final int animationCache = 0x7F030030;

    public static final int cacheColorHint = 0x7F030067;

    public static final int choiceMode = 0x7F03008F;

    /**
     * Snake_case names such as this one are kept as they stand next to camelCase ones. Callers
     * must spell each field exactly as declared.
     */
    public static final int click_remove_id = 0x7F030091;

    public static final int clickable = 0x7F030092;

    public static final int clipChildren = 0x7F030093;

    public static final int clipToPadding = 0x7F030095;
    public static final int collapsed_height = 0x7F0300A2;
    public static final int contentDescription = 0x7F0300B1;
    public static final int coordinatorLayoutStyle = 0x7F0300C0;
    public static final int descendantFocusability = 0x7F0300CE;
    public static final int dividerHeight = 0x7F0300D4;
    public static final int drag_enabled = 0x7F0300D9;
    public static final int drag_handle_id = 0x7F0300DA;
    public static final int drag_scroll_start = 0x7F0300DB;
    public static final int drag_start_mode = 0x7F0300DC;
    public static final int drawSelectorOnTop = 0x7F0300DD;
    public static final int drawingCacheQuality = 0x7F0300E8;
    public static final int drop_animation_duration = 0x7F0300EA;
    public static final int duplicateParentState = 0x7F0300EC;
    public static final int fadeScrollbars = 0x7F030107;
    public static final int fadingEdge = 0x7F030109;
    public static final int fadingEdgeLength = 0x7F03010A;
    public static final int fastScrollAlwaysVisible = 0x7F03010B;
    public static final int fastScrollEnabled = 0x7F03010C;
    public static final int filterTouchesWhenObscured = 0x7F030113;
    public static final int fitsSystemWindows = 0x7F030115;

    public static final int fling_handle_id = 0x7F030116;

    public static final int float_alpha = 0x7F030117;

    public static final int float_background_color = 0x7F030118;
    public static final int focusable = 0x7F03011A;
    public static final int focusableInTouchMode = 0x7F03011B;

    public static final int font = 0x7F03011C;

    public static final int fontProviderAuthority = 0x7F03011E;

    public static final int fontProviderCerts = 0x7F03011F;

    public static final int fontProviderFetchStrategy = 0x7F030120;

    public static final int fontProviderFetchTimeout = 0x7F030121;

    public static final int fontProviderPackage = 0x7F030122;

    public static final int fontProviderQuery = 0x7F030123;

    public static final int fontStyle = 0x7F030124;

    public static final int fontVariationSettings = 0x7F030125;

    public static final int fontWeight = 0x7F030126;

    public static final int footerDividersEnabled = 0x7F030128;

    public static final int hapticFeedbackEnabled = 0x7F030134;

    public static final int headerDividersEnabled = 0x7F030135;
    /**
     * A field simply named id, with value 0x7F030162. It is an ordinary constant like its
     * neighbours and has no special role inside this class.
     */
    public static final int id = 0x7F030162;
    public static final int importantForAccessibility = 0x7F030166;

    public static final int isScrollContainer = 0x7F03016D;
    public static final int keepScreenOn = 0x7F03017A;
    public static final int keylines = 0x7F03017B;
    public static final int layerType = 0x7F030182;
    public static final int layoutAnimation = 0x7F030184;
    public static final int layoutDirection = 0x7F030185;
    public static final int layout_anchor = 0x7F030187;
    public static final int layout_anchorGravity = 0x7F030188;
    public static final int layout_behavior = 0x7F030189;
    public static final int layout_dodgeInsetEdges = 0x7F03018C;
    public static final int layout_insetEdge = 0x7F03018D;
    public static final int layout_keyline = 0x7F03018E;

    public static final int listSelector = 0x7F0301A5;
    /**
     * The second blank final. Its value 0x7F0301A6 is assigned in the static block and falls
     * between listSelector at 0x7F0301A5 and longClickable at 0x7F0301AA, keeping the ascending
     * order.
     */
    public static final int listViewStyle;
    public static final int longClickable = 0x7F0301AA;

    public static final int max_drag_scroll_speed = 0x7F0301B8;
    public static final int minHeight = 0x7F0301BB;
    public static final int minWidth = 0x7F0301BC;
    public static final int nextFocusDown = 0x7F0301C2;
    public static final int nextFocusForward = 0x7F0301C3;
    public static final int nextFocusLeft = 0x7F0301C4;
    public static final int nextFocusRight = 0x7F0301C5;
    public static final int nextFocusUp = 0x7F0301C6;
    public static final int onClick = 0x7F0301C9;

    public static final int overScrollFooter = 0x7F0301CA;

    public static final int overScrollHeader = 0x7F0301CB;

    public static final int overScrollMode = 0x7F0301CC;

    public static final int padding = 0x7F0301CE;

    public static final int paddingBottom = 0x7F0301CF;
    public static final int paddingEnd = 0x7F0301D1;
    public static final int paddingLeft = 0x7F0301D2;
    public static final int paddingRight = 0x7F0301D3;
    public static final int paddingStart = 0x7F0301D4;
    public static final int paddingTop = 0x7F0301D5;

    public static final int persistentDrawingCache = 0x7F0301E3;
    /**
     * The four pla fields take four consecutive values, 0x7F0301E4 through 0x7F0301E7.
     */
    public static final int plaColumnNumber = 0x7F0301E4;
    public static final int plaColumnPaddingLeft = 0x7F0301E5;
    public static final int plaColumnPaddingRight = 0x7F0301E6;
    public static final int plaLandscapeColumnNumber = 0x7F0301E7;

    public static final int remove_animation_duration = 0x7F0301F6;

    public static final int remove_enabled = 0x7F0301F7;

    public static final int remove_mode = 0x7F0301F8;

    public static final int requiresFadingEdge = 0x7F0301F9;

    public static final int rotation = 0x7F0301FC;

    public static final int rotationX = 0x7F0301FD;

    public static final int rotationY = 0x7F0301FE;

    public static final int saveEnabled = 0x7F0301FF;

    public static final int scaleX = 0x7F030200;
    public static final int scaleY = 0x7F030201;

    public static final int scrollX = 0x7F030208;

    public static final int scrollY = 0x7F030209;
    public static final int scrollbarAlwaysDrawHorizontalTrack = 0x7F03020A;
    public static final int scrollbarAlwaysDrawVerticalTrack = 0x7F03020B;
    public static final int scrollbarDefaultDelayBeforeFade = 0x7F03020C;
    public static final int scrollbarFadeDuration = 0x7F03020D;
    public static final int scrollbarSize = 0x7F03020E;
    public static final int scrollbarStyle = 0x7F03020F;
    public static final int scrollbarThumbHorizontal = 0x7F030210;
    public static final int scrollbarThumbVertical = 0x7F030211;
    public static final int scrollbarTrackHorizontal = 0x7F030212;
    public static final int scrollbarTrackVertical = 0x7F030213;
    public static final int scrollbars = 0x7F030214;

    public static final int scrollingCache = 0x7F030215;

    public static final int slide_shuffle_speed = 0x7F03022F;

    public static final int smoothScrollbar = 0x7F030230;

    public static final int sort_enabled = 0x7F030234;

    public static final int soundEffectsEnabled = 0x7F030235;

    public static final int splitMotionEvents = 0x7F03023B;
    public static final int stackFromBottom = 0x7F03023E;
    public static final int statusBarBackground = 0x7F030245;

    public static final int tag = 0x7F03026F;
    public static final int textAlignment = 0x7F030270;
    public static final int textDirection = 0x7F030289;
    public static final int textFilterEnabled = 0x7F03028B;
    public static final int track_drag_sort = 0x7F0302B1;
    public static final int transcriptMode = 0x7F0302B2;
    public static final int transformPivotX = 0x7F0302B3;
    public static final int transformPivotY = 0x7F0302B4;
    public static final int translationX = 0x7F0302B5;
    public static final int translationY = 0x7F0302B6;
    /**
     * The step from translationY at 0x7F0302B6 to 0x7F0302B8 leaves 0x7F0302B7 unused by this
     * class.
     */
    public static final int ttcIndex = 0x7F0302B8;
    public static final int use_default_controller = 0x7F0302C4;
    public static final int verticalScrollbarPosition = 0x7F0302C8;
    /**
     * 0x7F0302CA is the largest value in the class. The smallest is absListViewStyle at
     * 0x7F030000.
     */
    public static final int visibility = 0x7F0302CA;

    static {
        // This runs once, when the class is first initialized, and each blank final must be
        // assigned exactly once on this path or compilation fails. absListViewStyle gets
        // 0x7F030000, which is below accessibilityFocusable even though it is declared after it,
        // so declaration order is not strictly value order.
        absListViewStyle = 0x7F030000;
        listViewStyle = 0x7F0301A6;
    }
}
