/*
 * Static text helpers: date parsing and formatting in the default locale, number parsing with
 * fallbacks, HTML and span formatting of string resources, clipboard copying and emptiness checks.
 * Parse failures do not propagate. They print a stack trace and fall back to a default value or
 * the current time.
 */
package cn.m4399.operate.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Pair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Strings {

    public static final String EMPTY = "";

    /**
     * When the text does not parse, returns the current time rather than a sentinel. For example,
     * "bad" with "yyyy-MM-dd" gives now.
     */
    public static long parseDateToMillis(String date, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        try {
            Date parsedDate = dateFormat.parse(date);
            return parsedDate != null ? parsedDate.getTime() : new Date().getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new Date().getTime();
    }

    /**
     * String.matches requires the whole string to match. A null source gives false.
     */
    public static boolean matchesRegex(String source, String pattern) {
        return null != source && source.matches(pattern);
    }

    public static CharSequence getHtmlString(int stringRes, Object... obj) {
    	Resources res = ResourceUtils.getResources();
    	return formatHtml(res.getString(stringRes), obj);
    }
    
    /**
     * Arguments are formatted with Locale.CHINA and the result is then parsed as HTML, so markup
     * inside arguments is interpreted as well.
     */
    public static CharSequence formatHtml(String format, Object... args) {
        String str = String.format(Locale.CHINA, format, args);
        return Html.fromHtml(str);
    }
    
    /**
     * Formats the resource with each pair's text as an argument, then styles the first occurrence
     * of each text in the result. If the text also appears earlier in the template, that earlier
     * spot is styled. A text that is not found gives index -1, setSpan throws, and the catch stops
     * styling for all remaining pairs. The partly styled builder is still returned.
     */
    @SafeVarargs
    public static CharSequence formatSpans(int stringRes, Pair<? extends CharSequence, CharacterStyle[]>... obj) {
    	String[] keywords = new String[obj.length];
    	for (int i = 0; i < obj.length; ++i) {
    		keywords[i] = obj[i].first.toString();
    	}
    	
    	String rawString = ResourceUtils.formatStringById(stringRes, (Object[]) keywords);
    	SpannableStringBuilder builder = new SpannableStringBuilder(rawString);
    	
    	try {
	    	for (Pair<? extends CharSequence, CharacterStyle[]> item : obj) {
	    		String text = item.first.toString();
	    		int start = rawString.indexOf(text);
	    		for (CharacterStyle style : item.second) {
	    			// With EXCLUSIVE_INCLUSIVE, text inserted right after the span joins it, while
	    			// text inserted before it does not.
	    			builder.setSpan(style, start, start + text.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	    		}
	    	}
    	} catch (Exception e) {
			e.printStackTrace();
    	}
    	
    	return builder;
    }

    /**
     * Copies a plain-text clip with an empty label. Nothing is copied if the clipboard service is
     * unavailable.
     */
    public static void copyToClipboard(String copy) {
		Context context = Sdk.getAppContext();
    	ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null) {
		    ClipData textCd = ClipData.newPlainText("", copy);
			cm.setPrimaryClip(textCd);
		}
	}

	public static String formatDate(long date, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        return formatter.format(new Date(date));
    }

    /**
     * A null input returns the default silently. Malformed or out-of-range text returns the
     * default after printing the trace: ("12a", 5) and ("2147483648", 5) both give 5.
     */
    public static int parseIntOrDefault(String number, int defaultValue) {
        int result = defaultValue;
        if (null != number) {
            try {
                result = Integer.parseInt(number);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static long parseLongOrDefault(String number, long defaultValue) {
        long result = defaultValue;
        if (null != number) {
            try {
                result = Long.parseLong(number);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static double parseDoubleOrDefault(String number, double defaultVal) {
        double result = defaultVal;
        if (null != number) {
            try {
                result = Double.parseDouble(number);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * A null array, or any null or empty element, gives false. Zero arguments give true.
     */
    public static boolean areNotEmpty(CharSequence... objects) {
        if (objects == null) {
            return false;
        }
        for (CharSequence object : objects) {
            if (TextUtils.isEmpty(object)) {
                return false;
            }
        }
        return true;
    }

    @NonNull
    public static  String nullToEmpty(@Nullable String s) {
        return s != null ? s : "";
    }
}
