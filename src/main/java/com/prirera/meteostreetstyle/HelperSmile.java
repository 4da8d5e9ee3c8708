/*
 * Replaces literal codes in text with drawable icons shown as image spans. A static block runs
 * once at class load and registers each code twice: as a quoted regex in a private map used for
 * matching, and as a "smile"/"resource" entry in the public list, in registration order. Each
 * instance supplies the Context and the icon size. Construct the helper and call setLineHeight
 * before addSmiles or getSmiledText, because both read the static context and the instance height.
 */
package com.prirera.meteostreetstyle;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelperSmile {
  /**
   * Shared by all instances, and each constructor overwrites it, so icons load through whichever
   * Context was passed last.
   */
  static Context parent_context;
  private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

    /**
     * The map is keyed by Pattern, so the order in which addSmiles visits the codes is whatever
     * the HashMap yields, not the order of the static block.
     */
    private static final Map<Pattern, Integer> emoticons = new HashMap<Pattern, Integer>();
	public static ArrayList<Map<String, Object>> smiles = new ArrayList<Map<String, Object>>();

    /**
     * The side of the square bounds given to each icon. It starts at 0, which gives 0×0 bounds
     * until setLineHeight is called.
     */
    private int lineHeight;
	
	
	public int getLineHeight() {
		return lineHeight;
	}

	public void setLineHeight(int val) {
		lineHeight = val;
	}
	
	public HelperSmile(Context context) {
		parent_context = context;
	}

    private static void addPattern(Map<Pattern, Integer> map, String smile,
            int resource) {
        // Pattern.quote makes the code match as plain text, so characters such as '&', '#' and ';'
        // are never read as regex syntax.
        map.put(Pattern.compile(Pattern.quote(smile)), resource);
		// Adds a parallel entry that keeps the raw code string and its drawable id, which the
		// Pattern keys cannot expose.
		HashMap<String, Object> m = new HashMap<String, Object>();

		m.put("smile", smile);
		m.put("resource", resource);
	
		smiles.add(m);

    }

    static {
        addPattern(emoticons, "&#128516;", R.drawable.smile_icon_1);
        addPattern(emoticons, "&#128515;", R.drawable.smile_icon_2);
        addPattern(emoticons, "&#128512;", R.drawable.smile_icon_3);
        addPattern(emoticons, "&#128522;", R.drawable.smile_icon_4);
        addPattern(emoticons, "&#128521;", R.drawable.smile_icon_6);
        addPattern(emoticons, "&#128525;", R.drawable.smile_icon_7);
        addPattern(emoticons, "&#128536;", R.drawable.smile_icon_8);
        addPattern(emoticons, "&#128538;", R.drawable.smile_icon_9);
        addPattern(emoticons, "&#128535;", R.drawable.smile_icon_10);
        addPattern(emoticons, "&#128537;", R.drawable.smile_icon_11);
        addPattern(emoticons, "&#128540;", R.drawable.smile_icon_12);
        addPattern(emoticons, "&#128541;", R.drawable.smile_icon_13);
        addPattern(emoticons, "&#128539;", R.drawable.smile_icon_14);
        addPattern(emoticons, "&#128563;", R.drawable.smile_icon_15);
        addPattern(emoticons, "&#128513;", R.drawable.smile_icon_16);
        addPattern(emoticons, "&#128524;", R.drawable.smile_icon_18);
        addPattern(emoticons, "&#128542;", R.drawable.smile_icon_20);
        addPattern(emoticons, "&#128547;", R.drawable.smile_icon_21);
        addPattern(emoticons, "&#128575;", R.drawable.smile_icon_22);
        addPattern(emoticons, "&#128514;", R.drawable.smile_icon_23);
        addPattern(emoticons, "&#128557;", R.drawable.smile_icon_24);
        addPattern(emoticons, "&#128554;", R.drawable.smile_icon_25);
        addPattern(emoticons, "&#128549;", R.drawable.smile_icon_26);
        addPattern(emoticons, "&#128560;", R.drawable.smile_icon_27);
        addPattern(emoticons, "&#128517;", R.drawable.smile_icon_28);
        addPattern(emoticons, "&#128531;", R.drawable.smile_icon_29);
        addPattern(emoticons, "&#128553;", R.drawable.smile_icon_30);
        addPattern(emoticons, "&#128555;", R.drawable.smile_icon_31);
        addPattern(emoticons, "&#128561;", R.drawable.smile_icon_33);
        addPattern(emoticons, "&#128544;", R.drawable.smile_icon_34);
        addPattern(emoticons, "&#128545;", R.drawable.smile_icon_35);
        addPattern(emoticons, "&#128548;", R.drawable.smile_icon_36);
        addPattern(emoticons, "&#128534;", R.drawable.smile_icon_37);
        addPattern(emoticons, "&#128518;", R.drawable.smile_icon_38);
        addPattern(emoticons, "&#128523;", R.drawable.smile_icon_39);
        addPattern(emoticons, "&#128567;", R.drawable.smile_icon_40);
        addPattern(emoticons, "&#128526;", R.drawable.smile_icon_41);
        addPattern(emoticons, "&#128564;", R.drawable.smile_icon_42);
        addPattern(emoticons, "&#128565;", R.drawable.smile_icon_43);
        addPattern(emoticons, "&#128562;", R.drawable.smile_icon_44);
        addPattern(emoticons, "&#128543;", R.drawable.smile_icon_45);
        addPattern(emoticons, "&#128550;", R.drawable.smile_icon_46);
        addPattern(emoticons, "&#128551;", R.drawable.smile_icon_47);
        addPattern(emoticons, "&#128520;", R.drawable.smile_icon_48);
        addPattern(emoticons, "&#128127;", R.drawable.smile_icon_49);
        addPattern(emoticons, "&#128558;", R.drawable.smile_icon_50);
        addPattern(emoticons, "&#128556;", R.drawable.smile_icon_51);
        addPattern(emoticons, "&#128528;", R.drawable.smile_icon_52);
        addPattern(emoticons, "&#128533;", R.drawable.smile_icon_53);
        addPattern(emoticons, "&#128559;", R.drawable.smile_icon_54);
        addPattern(emoticons, "&#128566;", R.drawable.smile_icon_55);
        addPattern(emoticons, "&#128519;", R.drawable.smile_icon_56);
        addPattern(emoticons, "&#128529;", R.drawable.smile_icon_58);

    }

    /**
     * Returns true when at least one new ImageSpan was set.
     */
    public boolean addSmiles(Spannable spannable) {
        boolean hasChanges = false;
        for (Map.Entry<Pattern, Integer> entry : emoticons.entrySet()) {
            Matcher matcher = entry.getKey().matcher(spannable);
            while (matcher.find()) {
				Log.d("MAS", matcher.toString());
                boolean set = true;
                // Checks the ImageSpans that overlap the match. A span lying wholly inside the
                // match is removed so it can be replaced. For "a&#128516;b", the match runs from 1
                // to 10, so an existing span over 1..10 is replaced, while a span over 0..5
                // reaches outside the match and leaves the code as text.
                for (ImageSpan span : spannable.getSpans(matcher.start(),
                        matcher.end(), ImageSpan.class))
                    if (spannable.getSpanStart(span) >= matcher.start()
                            && spannable.getSpanEnd(span) <= matcher.end())
                        spannable.removeSpan(span);
                    else {
                        // Stops the check at the first span that reaches past the match. Spans
                        // this loop has already removed stay removed.
                        set = false;
                        break;
                    }
                if (set) {
                    hasChanges = true;
                    Drawable myIcon = parent_context.getResources().getDrawable(entry.getValue());
					// Icons are resized to a square the height of a line so they sit in the text
					// like characters.
					myIcon.setBounds(0, 0, lineHeight, lineHeight);

                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps the image from spreading over text typed next
                    // to either end of the code.
                    spannable.setSpan(new ImageSpan(myIcon,
                            ImageSpan.ALIGN_BOTTOM), matcher.start(),
                            matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return hasChanges;
    }

    /**
     * Copies the text into a new Spannable, so the caller's CharSequence is left unchanged. The
     * copy is returned even when no code matched.
     */
    public Spannable getSmiledText(CharSequence text) {
        Spannable spannable = spannableFactory.newSpannable(text);
        addSmiles(spannable);
        return spannable;
    }
    
}
