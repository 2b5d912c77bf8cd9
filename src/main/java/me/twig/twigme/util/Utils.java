/*
 * Static helpers with no shared state, so they can be called in any order. They fall into data
 * helpers (compression, date parsing, payload clean-up, URL building, reading a card's tap action)
 * and Android helpers that need a Context or Activity. Most of them absorb bad input by returning
 * a fallback value instead of throwing.
 */
package me.twig.twigme.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import me.twig.twigme.R;
import me.twig.twigme.helpers.ProjectTaskFormUrlDetails;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.providers.InputWidgetDataSource;

/**
 * Small static helpers shared by the app: compression, payload clean-up, toasts, URL encoding and colours.
 */
public class Utils {

    /**
     * Encodes the text as UTF-8 and gzips it. The stream must be closed before toByteArray so the
     * gzip trailer is written. Null text throws NullPointerException.
     */
    public static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Reverses gzip and reads all the bytes back as UTF-8. Data that is not gzip makes the
     * GZIPInputStream constructor throw IOException. Once the stream exists, it is closed even if
     * reading fails.
     */
    public static String ungzip(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Milliseconds of a "yyyy-MM-dd HH:mm:ss" text, as the offline tables store their dates, or 0
     * when the text is not such a date.
     */
    public static long parseDateTime(String text) {
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // Parsing uses the device's default time zone and locale. Null text also ends in the
            // catch and returns 0.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(text).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The payload JSON object without the keys whose value is null or an empty string. Text that
     * is not a JSON object comes back as it is.
     */
    public static String removeNotRequiredFieldFromPayload(String payload) {
        if (payload == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(payload);
            // Keys are collected first and removed afterwards, because removing entries while
            // iterating keys() can break the iteration.
            ArrayList<String> emptyKeys = new ArrayList<>();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.get(key);
                // Only top-level values are checked, so nested objects, 0 and false are kept.
                // Example: {"a":"","b":null,"c":0} becomes {"c":0}.
                if (value == JSONObject.NULL || "".equals(value)) {
                    emptyKeys.add(key);
                }
            }
            for (String key : emptyKeys) {
                jsonObject.remove(key);
            }
            return jsonObject.toString();
        } catch (Exception e) {
            return payload;
        }
    }

    /**
     * Does nothing when context is null, and the toast uses the short duration.
     */
    public static void showToast(Context context, String message) {
        if (context != null) {
            // Callers with nothing to say pass null: a general message then
            Toast.makeText(context, message != null ? message : context.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing without an Activity or a focused view, because the window token comes from the
     * focused view.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Wraps the value as {"selected": value} and URL-encodes it. Example: "u1" gives
     * users=%7B%22selected%22%3A%22u1%22%7D.
     */
    public static String makeUserContextUrlParameter(String selected) {
        JSONObject users = new JSONObject();
        try {
            users.put("selected", selected);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "users=" + URLEncodeString(users.toString());
    }

    /**
     * Uses form encoding, so spaces become + and not %20. If UTF-8 is not supported, the unencoded
     * text is returned.
     */
    public static String URLEncodeString(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return text;
        }
    }

    /**
     * The card's action with callOnCardClick "1" as a project tasks URL to cache; null when none.
     */
    public static ProjectTaskFormUrlDetails getOnClickProjectCardUrl(CardModel card, String wid) {
        // Only the first matching action is used, and later actions with "1" are ignored.
        // "tasksAll" is always passed as a fixed value, and wid is passed through as given.
        if (card == null || card.getInputWidgetDataSources() == null) {
            return null;
        }
        for (InputWidgetDataSource action : card.getInputWidgetDataSources()) {
            if (action != null && "1".equals(action.getCallOnCardClick())) {
                return new ProjectTaskFormUrlDetails(action.getActionUrl(), action.getMethod(), action.getData(), "tasksAll", wid);
            }
        }
        return null;
    }

    /**
     * Returns the screen's density factor, for example 2.0 on a 320 dpi screen. Multiply dp values
     * by it to get pixels.
     */
    public static float getPixelDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    @SuppressWarnings("deprecation")
    public static CharSequence getValueFromHtml(String html) {
        // Null html becomes empty text instead of failing. The one-argument fromHtml is deprecated
        // on newer Android, hence the suppression.
        return Html.fromHtml(html == null ? "" : html);
    }

    public static boolean isColorDark(int color) {
        // Weighs the red, green and blue channels into a brightness from 0 to 1, and below 0.5
        // counts as dark. Example: pure blue gives 0.114 (dark), while pure green gives 0.587
        // (light). Alpha is ignored.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5;
    }

    public static Drawable changeDrawableColor(Context context, int drawableId, int color) {
        // mutate gives this drawable its own state, so the tint does not spread to other uses of
        // the same resource. SRC_IN keeps the shape and replaces its colour.
        Drawable drawable = ContextCompat.getDrawable(context, drawableId).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}
