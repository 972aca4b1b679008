/*
 * Abstract base activity that builds every screen in code on a dark, single-column layout.
 * onCreate secures the window, draws it edge to edge and installs a stage frame holding a shell
 * column capped at 580dp wide, padded by the system insets. Each screen starts with page(), which
 * empties the shell and adds a fresh scroll view and body column. The builder helpers then append
 * styled views to body or to a given parent. Lifecycle, back and activity-result callbacks are
 * forwarded to gate and updates. Every helper sizes through dp(), so none may run before onCreate
 * has set density and outfit.
 */
package de.mivatro.cally;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;

abstract class UI extends Activity {
    /**
     * Palette colours as ARGB with full alpha.
     */
    static final int BG = 0xff100f16;
    static final int CARD = 0xff1e1b28;
    static final int FIELD = 0xff282535;
    static final int INK = 0xfffaf9ff;
    static final int MUTED = 0xffbcb6d0;
    static final int PURPLE = 0xffc5a6ff;
    static final int LIME = 0xffc0fa55;
    static final int ORANGE = 0xffffad78;
    static final int RED = 0xffffa191;
    static final int BLUE = 0xff84d3ff;
    /**
     * Shorthand for the layout-param sizes that put, flex and the other helpers pass around.
     */
    static final int M = LinearLayout.LayoutParams.MATCH_PARENT;
    static final int W = LinearLayout.LayoutParams.WRAP_CONTENT;
    /**
     * THEMES, GLOWS and DESIGNS are parallel arrays. hero reads THEMES[theme] and GLOWS[theme],
     * and bot reads GLOWS[design], so an index must lie in 0..3.
     */
    static final int[] THEMES = {0xff5726bb, 0xff02685e, 0xff962d52, 0xff194a9d};
    static final int[] GLOWS = {0xffa377fc, 0xff22c7ae, 0xfff9905a, 0xff68b0fb};
    static final String[] DESIGNS = {"Violet", "Lagune", "Sunset", "Glacier"};

    /**
     * Zero until onCreate runs, so dp() returns 0 before then.
     */
    float density;
    Typeface outfit;
    LinearLayout shell;
    FrameLayout stage;
    ScrollView scroll;
    LinearLayout body;
    LinearLayout nav;
    Bitmap bot;
    /**
     * Back action stored by page(). When it is null, back sends the task to the background instead
     * of navigating.
     */
    Runnable previous;
    /**
     * Recomputed on every page() from the current screen size in dp.
     */
    boolean compact;

    /**
     * Heavier font faces keyed by 650 or 810, loaded on first use by text().
     */
    final Map<Integer, Typeface> weights = new HashMap<>();
    /**
     * Decoded icon bitmaps keyed by the name passed to icon().
     */
    final Map<String, Bitmap> icons = new HashMap<>();
    int themeIndex;
    DeviceGate gate = new DeviceGate(this);
    final Updates updates = new Updates(this);

    /**
     * Converts dp to pixels with rounding, for example 20dp at density 2.625 gives 52.5, which
     * rounds to 53px.
     */
    int dp(float value) { return Math.round(value * density); }
    int height() { return getResources().getConfiguration().screenHeightDp; }
    int width() { return getResources().getConfiguration().screenWidthDp; }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Read first, because every later dp() call depends on it.
        density = getResources().getDisplayMetrics().density;
        outfit = Typeface.createFromAsset(getAssets(), "outfit460.ttf");
        // A failure to decode is ignored and bot stays null, so bot() images then show nothing.
        try (InputStream in = getAssets().open("cally.webp")) { bot = BitmapFactory.decodeStream(in); } catch (Exception e) { }
        Window w = getWindow();
        // FLAG_SECURE blocks screenshots and display on non-secure screens. Newer releases also
        // hide overlay windows (31+) and disable the recents thumbnail (33+).
        w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (Build.VERSION.SDK_INT >= 31) w.setHideOverlayWindows(true);
        if (Build.VERSION.SDK_INT >= 33) setRecentsScreenshotEnabled(false);
        // Transparent bars with contrast scrims off (29+) let the stage background show behind the
        // status and navigation bars.
        w.setStatusBarColor(0);
        w.setNavigationBarColor(0);
        if (Build.VERSION.SDK_INT >= 29) {
            w.setNavigationBarContrastEnforced(false);
            w.setStatusBarContrastEnforced(false);
        }
        // The window draws under the bars and any cutout, on 30+ through the window API and on
        // older releases through the layout flags. The inset listener below pads the content back
        // in.
        if (Build.VERSION.SDK_INT >= 30) {
            w.setDecorFitsSystemWindows(false);
            WindowManager.LayoutParams params = w.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            w.setAttributes(params);
        } else {
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        stage = new FrameLayout(this);
        stage.setBackgroundColor(BG);
        // Excludes the stage and all of its descendants from content capture.
        if (Build.VERSION.SDK_INT >= 30) stage.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
        // Replaces the width spec with EXACTLY min(available, 580dp). For example, 1400px
        // available at density 2 gives 1160px. The stage centres the shell horizontally.
        shell = new LinearLayout(this) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(widthSpec), dp(580)), MeasureSpec.EXACTLY), heightSpec);
            }
        };
        shell.setOrientation(LinearLayout.VERTICAL);
        stage.addView(shell, new FrameLayout.LayoutParams(M, M, Gravity.CENTER_HORIZONTAL));
        // Pads the stage by the system bars, cutout and IME (30+) so content stays clear of them
        // and of the keyboard. Older releases use the system-window insets. The insets are
        // returned unconsumed.
        stage.setOnApplyWindowInsetsListener((view, insets) -> {
            int left;
            int right;
            int top;
            int bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets sides = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                left = sides.left;
                right = sides.right;
                top = sides.top;
                bottom = sides.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                right = insets.getSystemWindowInsetRight();
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
            }
            view.setPadding(left, top, right, bottom);
            return insets;
        });
        setContentView(stage);
    }

    @Override public void onUserInteraction() {
        super.onUserInteraction();
        // Every user interaction is reported to gate.
        gate.touch();
    }

    @Override protected void onStart() {
        super.onStart();
        updates.start();
    }

    @Override protected void onResume() {
        super.onResume();
        updates.foreground = true;
    }

    @Override protected void onPause() {
        updates.foreground = false;
        super.onPause();
    }

    @Override protected void onStop() {
        gate.stopped();
        updates.started = false;
        super.onStop();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A launcher MAIN intent re-runs start() only while started is still set. After onStop has
        // cleared it, onStart calls start() instead.
        if (updates.started && Intent.ACTION_MAIN.equals(intent.getAction())) updates.start();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The two request codes are checked independently and routed to gate and to updates.
        if (request == DeviceGate.CREDENTIAL) gate.result(result);
        if (request == Updates.SETTINGS) updates.returned();
    }

    @Override protected void onDestroy() {
        gate.close();
        updates.destroy();
        super.onDestroy();
    }

    @Override public void onConfigurationChanged(Configuration change) {
        super.onConfigurationChanged(change);
        // Redraws through updates rather than letting the activity be recreated with fresh views.
        updates.render();
    }

    /**
     * Hides the soft keyboard for the focused view and drops its focus. It does nothing when no
     * view has focus.
     */
    void keyboardOff() {
        View current = getCurrentFocus();
        if (current != null) {
            InputMethodManager keyboard = getSystemService(InputMethodManager.class);
            keyboard.hideSoftInputFromWindow(current.getWindowToken(), 0);
            current.clearFocus();
        }
    }

    @Override public void onBackPressed() {
        // While gate reports locked, back never runs the page's back action.
        if (gate.locked()) moveTaskToBack(true);
        else if (previous != null) previous.run();
        else moveTaskToBack(true);
    }

    /**
     * Must run before any builder that writes into body, because it replaces scroll and body. The
     * keyboard is hidden first, while the focused view is still attached and has a window token.
     */
    void page(Runnable back) {
        keyboardOff();
        previous = back;

        // For example, 360x780dp gives compact, and 411x891dp does not.
        compact = width() < 370 || height() < 710;

        // Views from the previous page are discarded. Fields such as scroll and body then point
        // only at the new ones.
        shell.removeAllViews();
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);

        body = column();
        pad(body, compact ? 14 : 20, 12, compact ? 14 : 20, 22);
        // body takes focus, which keeps an input field from grabbing focus and raising the
        // keyboard when the page opens.
        body.setFocusableInTouchMode(true);
        scroll.addView(body, new FrameLayout.LayoutParams(M, W));

        // Height 0 with weight 1 lets the scroll view fill whatever height the shell has.
        shell.addView(scroll, new LinearLayout.LayoutParams(M, 0, 1));
        nav = line();
        nav.setBackgroundColor(0xff191722);
        body.requestFocus();
        // Called once the new page skeleton exists.
        updates.bind();
    }

    LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    LinearLayout line() {
        LinearLayout view = new LinearLayout(this);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    void pad(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    GradientDrawable bg(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    <T extends View> T put(LinearLayout parent, T child, int top) {
        // Children of a vertical parent span its width, and children of a horizontal parent wrap
        // their content. The top margin is given in dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(parent.getOrientation() == LinearLayout.VERTICAL ? M : W, W);
        params.topMargin = dp(top);
        parent.addView(child, params);
        return child;
    }

    <T extends View> T flex(LinearLayout parent, T child, int left) {
        // Zero width with weight 1 makes the child take the row's leftover width after its
        // fixed-size siblings.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, W, 1);
        params.leftMargin = dp(left);
        parent.addView(child, params);
        return child;
    }

    void spacer() {
        // Weight 1 inside the viewport-filling scroll view pushes the views added after it to the
        // bottom on short pages.
        body.addView(new Space(this), new LinearLayout.LayoutParams(M, 0, 1));
    }

    LinearLayout card(LinearLayout parent) {
        LinearLayout box = put(parent, column(), 12);
        box.setBackground(bg(CARD, 21));
        pad(box, 15, 15, 15, 15);
        return box;
    }

    TextView text(String value, int size, int color, int weight) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        // Weights below 560 use the regular face. Weights 560–739 load outfit650 and weights of
        // 740 and up load outfit810. For example, 730 maps to 650, and 760 or 900 map to 810. Each
        // face is created once and cached.
        view.setTypeface(weight < 560 ? outfit : weights.computeIfAbsent(weight < 740 ? 650 : 810, key ->
                Typeface.createFromAsset(getAssets(), "outfit" + key + ".ttf")));
        view.setIncludeFontPadding(false);
        // Tightens letter spacing only for large text above 22sp.
        view.setLetterSpacing(size > 22 ? -0.035f : 0);
        view.setLineSpacing(0, 1.08f);
        return view;
    }

    TextView label(LinearLayout parent, String value, int size, int color, int weight, int top) {
        return put(parent, text(value, size, color, weight), top);
    }

    void note(String value) { label(body, value, 14, MUTED, 440, 10); }
    void h2(String value) { label(body, value, 21, INK, 760, 20); }
    void center(TextView view) { view.setGravity(Gravity.CENTER); }

    ImageView icon(String name, int color, int size) {
        ImageView image = new ImageView(this);
        // Hyphens become underscores and the name gets an "ic_" prefix, so "arrow-left" resolves
        // to the drawable ic_arrow_left.
        image.setImageBitmap(icons.computeIfAbsent(name, key -> BitmapFactory.decodeResource(
                getResources(), getResources().getIdentifier("ic_" + key.replace("-", "_"), "drawable", getPackageName()))));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setColorFilter(color);
        image.setAdjustViewBounds(true);
        // The icon scales to fit within size dp while keeping its aspect ratio.
        image.setMaxWidth(dp(size));
        image.setMaxHeight(dp(size));
        return image;
    }

    void glyph(LinearLayout parent, String name, int color, int size) {
        ImageView image = icon(name, color, size);
        parent.addView(image, dp(size), dp(size));
    }

    <T extends View> T tap(T view, String description, Runnable action) {
        view.setContentDescription(description);
        view.setFocusable(true);
        view.setOnClickListener(v -> action.run());
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        view.setForeground(getDrawable(value.resourceId));
        view.setClipToOutline(true);
        return view;
    }

    void circle(LinearLayout parent, String name, String description, Runnable action, int color) {
        ImageView image = icon(name, color, 22);
        image.setBackground(bg(FIELD, 23));
        pad(image, 11, 11, 11, 11);
        // A 45dp square with 11dp padding leaves room for the 22dp icon.
        parent.addView(tap(image, description, action), dp(45), dp(45));
    }

    LinearLayout header(int top) {
        LinearLayout row = line();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(M, W);
        params.topMargin = dp(top);
        // Inserted at index 0, so the row sits above anything already added to body.
        body.addView(row, 0, params);
        return row;
    }

    LinearLayout title(String value, Runnable back) {
        // Starts a new page, so a title always replaces the current screen.
        page(back);
        LinearLayout row = header(2);
        if (back != null) circle(row, "arrow_left", "Zurück", back, INK);
        // The 12dp gap is applied only when a back button precedes the heading.
        TextView heading = flex(row, text(value, compact ? 26 : 30, INK, 800), back == null ? 0 : 12);
        heading.setAccessibilityHeading(true);
        row.setMinimumHeight(dp(48));
        return row;
    }

    LinearLayout brand() {
        LinearLayout row = header(0);
        glyph(row, "zap", LIME, 27);
        TextView name = flex(row, text("Cally", 31, INK, 900), 3);
        // Skews the glyphs for a slanted wordmark.
        name.getPaint().setTextSkewX(-0.14f);
        row.setMinimumHeight(dp(46));
        return row;
    }

    TextView button(LinearLayout parent, String value, int color, Runnable action) {
        // LIME and INK produce a filled button with dark text. Any other colour gives dark field
        // background with text in that colour.
        boolean accent = color == LIME || color == INK;
        TextView view = text(value, 16, accent ? BG : color, 730);
        center(view);
        view.setMinHeight(dp(52));
        pad(view, 10, 12, 10, 12);
        view.setBackground(bg(accent ? color : FIELD, 17));
        return put(parent, tap(view, value, action), 13);
    }

    TextView primary(String value, Runnable action) { return button(body, value, LIME, action); }

    TextView link(String value, Runnable action) {
        TextView view = button(body, value, PURPLE, action);
        // Replaces the button fill with a transparent one, so only the purple text remains.
        view.setBackground(bg(0, 16));
        return view;
    }

    void row(LinearLayout parent, String name, String title, String detail, int color, String trailing, Runnable action) {
        LinearLayout box = put(parent, line(), 9);
        box.setBackground(bg(CARD, 19));
        pad(box, 12, 13, 12, 13);

        ImageView image = icon(name, color, 21);
        pad(image, 9, 9, 9, 9);
        // Keeps the icon colour's RGB and sets alpha to 0x23. For example, LIME 0xffc0fa55 becomes
        // 0x23c0fa55.
        image.setBackground(bg(0x23000000 | (0x00ffffff & color), 13));
        box.addView(image, dp(41), dp(41));

        LinearLayout copy = flex(box, column(), 11);
        label(copy, title, 16, INK, 670, 0).setMaxLines(3);
        if (!detail.isEmpty()) label(copy, detail, 13, MUTED, 440, 3).setMaxLines(3);
        // An empty trailing string shows a chevron, and a non-empty one shows it as small lime
        // text. Both detail and trailing must be non-null.
        if (trailing.isEmpty()) glyph(box, "chevron_right", MUTED, 17);
        else put(box, text(trailing, 12, LIME, 730), 0);
        // The whole row is the tap target. Title, detail and trailing are joined with spaces as
        // its spoken description.
        tap(box, title + " " + detail + " " + trailing, action);
    }

    EditText input(String name, String value, String hint, int limit, int kind) {
        TextView labelView = label(body, name, 14, INK, 610, 15);
        EditText edit = new EditText(this);
        edit.setId(View.generateViewId());
        // A generated id lets the label be announced as the field's label.
        labelView.setLabelFor(edit.getId());
        edit.setContentDescription(name);
        edit.setTextSize(16);
        edit.setTextColor(INK);
        edit.setHintTextColor(0xffa59eb9);
        edit.setHint(hint);
        edit.setSingleLine(true);
        edit.setInputType(kind);
        edit.setTypeface(outfit);
        edit.setBackground(bg(FIELD, 15));
        edit.setText(value);
        // The value is set before the length filter is installed, so an initial value longer than
        // limit is kept as is.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        edit.setMinHeight(dp(51));
        pad(edit, 15, 11, 15, 11);
        // Opts the field out of saved instance state, keyboard learning, autofill and content
        // capture (30+).
        edit.setSaveEnabled(false);
        edit.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        if (Build.VERSION.SDK_INT >= 30) edit.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO);
        return put(body, edit, 6);
    }

    EditText field(String name, String value, String hint) { return input(name, value, hint, 80, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); }

    EditText area(String name, String value, String hint, int limit) {
        EditText edit = input(name, value, hint, limit, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Undoes the single-line mode that input() set, so text wraps across 3 to 6 lines.
        edit.setSingleLine(false);
        edit.setMinLines(3);
        edit.setMaxLines(6);
        edit.setGravity(Gravity.TOP | Gravity.START);
        // While the text itself can scroll, the parent scroll view is told not to intercept the
        // gesture until ACTION_UP. Returning false leaves normal editing handling in place.
        edit.setOnTouchListener((view, event) -> {
            if (view.canScrollVertically(1) || view.canScrollVertically(-1))
                view.getParent().requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP);
            return false;
        });
        return edit;
    }

    String value(TextView view) { return view.getText().toString().trim(); }

    void bar(LinearLayout parent, int value, int limit) {
        LinearLayout track = put(parent, line(), 8);
        track.getLayoutParams().height = dp(8);
        track.setBackground(bg(0x70000000, 5));
        View fill = new View(this);
        fill.setBackground(bg(LIME, 5));
        // Fill share equals value/limit, with the weight clamped to 0..limit and weightSum at
        // least 1. For example, 3 of 10 fills 30%, 12 of 10 fills all of it, and limit 0 leaves
        // the track empty.
        track.setWeightSum(Math.max(1, limit));
        track.addView(fill, new LinearLayout.LayoutParams(0, M, Math.max(0, Math.min(value, limit))));
    }

    FrameLayout hero(int height, int theme) {
        FrameLayout view = put(body, new FrameLayout(this), 13);
        // A diagonal gradient from the theme colour at bottom-left to its glow at top-right.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[]{THEMES[theme], GLOWS[theme]});
        drawable.setCornerRadius(dp(25));
        view.setBackground(drawable);
        view.setMinimumHeight(dp(height));
        return view;
    }

    void bot(FrameLayout parent, int width, int height, int anchor, int design) {
        ImageView image = new ImageView(this);
        image.setImageBitmap(bot);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Design 0 shows the image untinted. Other designs overlay their glow colour.
        if (design > 0) image.setColorFilter(GLOWS[design], PorterDuff.Mode.OVERLAY);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(width), dp(height), anchor);
        params.rightMargin = dp(3);
        parent.addView(image, params);
    }

    void message(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }

    void confirm(String heading, String body, String action, Runnable run) {
        // Dialogs are shown through gate rather than directly. The negative button only dismisses.
        gate.show(new AlertDialog.Builder(this)
                .setTitle(heading)
                .setMessage(body)
                .setPositiveButton(action, (dialog, which) -> run.run())
                .setNegativeButton("Abbrechen", null)
                .create());
    }

    String asset(String file) {
        // Reads at most 90_000 through OpenAi.read. Any failure, including a missing file, yields
        // an empty string.
        try (InputStream in = getAssets().open(file)) { return OpenAi.read(in, 90_000); } catch (Exception e) { return ""; }
    }

    void pick(String heading, String[] labels, IntConsumer result) {
        // The tapped item's index goes to result. Dismissing with "Zurück" calls nothing.
        gate.show(new AlertDialog.Builder(this).setTitle(heading).setItems(labels, (dialog, which) -> result.accept(which)).setNegativeButton("Zurück", null).create());
    }
}
