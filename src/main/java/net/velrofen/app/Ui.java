/*
 * Static helpers that build views in code and format server values for display. Sizes given in dp
 * or sp go through dp to pixels, and text views share the app fonts and extra line spacing.
 * statusStyle turns a status string into the integer variant that pill uses for its colours, while
 * statusLabel gives the word shown. date and dateTime render ISO-8601 instants in the Asia/Baghdad
 * zone, and every formatter uses Locale.US so digits and separators do not follow the device
 * locale.
 */
package net.velrofen.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Small helpers for building UI in code. */
public final class Ui {

    private Ui() {}

    /**
     * A fixed zone makes displayed dates independent of the device's time zone setting.
     */
    private static final ZoneId BAGHDAD = ZoneId.of("Asia/Baghdad");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd", Locale.US);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.US);

    public static int dp(Context c, float value) {
        // Rounds to the nearest pixel; at density 2.75, 18dp is 49.5 and becomes 50.
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    public static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        // Resources.getFont requires API level 26 or later.
        t.setTypeface(c.getResources().getFont(bold ? R.font.cairo_bold : R.font.cairo_regular));
        t.setLineSpacing(dp(c, 2), 1f);
        return t;
    }

    public static TextView label(Context c, String s) {
        return text(c, s, 12.5f, color(c, R.color.muted), false);
    }

    public static int color(Context c, int res) {
        return ContextCompat.getColor(c, res);
    }

    /** Rounded-rectangle background drawable with a solid fill. */
    public static GradientDrawable round(int fillColor, float radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fillColor);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    public static GradientDrawable roundStroke(int fillColor, float radiusDp, int strokeColor, Context c) {
        GradientDrawable d = round(fillColor, radiusDp, c);
        d.setStroke(dp(c, 1), strokeColor);
        return d;
    }

    /** A small status pill; the variant picks the background drawable and text color. */
    public static TextView pill(Context c, String text, int variant) {
        // 0 ok, 1 warn, 2 danger, 3 info
        int bg, fg;
        // Variants 0 to 2 map to ok, warn and danger; any other value falls through to the info
        // style.
        if (variant == 0) { bg = R.drawable.bg_pill_ok;     fg = R.color.success; }
        else if (variant == 1) { bg = R.drawable.bg_pill_warn;   fg = R.color.warning; }
        else if (variant == 2) { bg = R.drawable.bg_pill_danger; fg = R.color.danger; }
        else                     { bg = R.drawable.bg_pill_info;   fg = R.color.cyan; }

        TextView t = text(c, text, 10.5f, color(c, fg), true);
        t.setBackgroundResource(bg);
        int px = dp(c, 10), py = dp(c, 3);
        t.setPadding(px, py, px, py);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    /**
     * active gives 0, disabled and expired give 1, and everything else, including pending, null
     * and unknown values, gives 3. No input here yields the danger variant.
     */
    public static int statusStyle(String status) {
        if ("active".equals(status)) return 0;
        if ("disabled".equals(status) || "expired".equals(status)) return 1;
        if ("pending".equals(status)) return 3;
        return 3;
    }

    public static String statusLabel(String status) {
        if ("active".equals(status)) return "نشط";
        if ("expired".equals(status)) return "منتهٍ";
        if ("disabled".equals(status)) return "موقوف";
        if ("pending".equals(status)) return "معلّق";
        // Unknown statuses are shown as sent, and null becomes a dash.
        return status == null ? "—" : status;
    }

    /**
     * Instant.parse needs a zone marker such as a trailing Z. Converting to Baghdad's +03:00 can
     * move the day, so a T22:30:00Z value displays as the next calendar day. If parsing fails, a
     * yyyy-MM-dd prefix is kept as ten characters with dashes turned into slashes, and shorter
     * text is returned unchanged.
     */
    public static String date(String iso) {
        if (iso == null || iso.isEmpty()) return "—";
        try {
            Instant t = Instant.parse(iso);
            return DATE.format(t.atZone(BAGHDAD));
        } catch (Exception e) {
            try {
                // Accept plain YYYY-MM-DD too
                return iso.length() >= 10 ? iso.substring(0, 10).replace('-', '/') : iso;
            } catch (Exception e2) { return iso; }
        }
    }

    public static String dateTime(String iso) {
        if (iso == null || iso.isEmpty()) return "—";
        try {
            Instant t = Instant.parse(iso);
            // If parsing fails, this falls back to date, so the result then has no time part.
            return DATE.format(t.atZone(BAGHDAD)) + " " + TIME.format(t.atZone(BAGHDAD));
        } catch (Exception e) { return date(iso); }
    }

    public static String money(Number n) {
        if (n == null) return "0";
        // The value is rounded to a long and grouped with commas, so 1234.5 becomes 1,235; null
        // gives 0.
        return String.format(Locale.US, "%,d", Math.round(n.doubleValue()));
    }

    /**
     * Uses binary steps of 1024, so 1023 shows as 1023 B and 1536 as 1.5 KB. GB keeps two
     * decimals, and negative input takes the first branch.
     */
    public static String bytes(long b) {
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return String.format(Locale.US, "%.1f KB", b / 1024.0);
        if (b < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f MB", b / (1024.0 * 1024));
        return String.format(Locale.US, "%.2f GB", b / (1024.0 * 1024 * 1024));
    }

    /** Horizontal row with vertically centered children. */
    public static LinearLayout row(Context c) {
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        return r;
    }

    public static LinearLayout column(Context c) {
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.VERTICAL);
        return r;
    }

    public static View space(Context c, int dpH) {
        View v = new View(c);
        // A 1-pixel-wide view whose height is dpH converted to pixels, meant as a gap inside a
        // vertical LinearLayout.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, dpH)));
        return v;
    }

    public static void margin(View v, int l, int t, int r, int b) {
        // Only LinearLayout.LayoutParams are changed, with margins converted from dp; views with
        // no params or another params type are left untouched.
        if (v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            lp.setMargins(dp(v.getContext(), l), dp(v.getContext(), t), dp(v.getContext(), r), dp(v.getContext(), b));
            v.setLayoutParams(lp);
        }
    }
}
