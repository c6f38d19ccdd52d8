package com.lanrelia.geoobjectmap;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class SpanUtils {

    /**
     * Gets the start and end index of each occurrence of a word in a sentence.
     * @param source The sentence.
     * @param target The word to look for.
     * @return A list of int arrays. Each array denotes the start and end index.
     * An empty list is returned if the word is not found in the sentence.
     */
    public static ArrayList indexesOf(String source, String target) {
        // Raw list of int[]{start, end}. The end is start plus the target length, so it points
        // just past the match.
        ArrayList indexes = new ArrayList();
        int len = target.length();
        int lastIndex = 0;
        while (true) {
            int index = source.indexOf(target, lastIndex);
            if (index == -1) {
                break;
            }
            else {
                // The search resumes after each match, so matches never overlap: "aa" in "aaa"
                // yields only [0, 2]. The target must be non-empty, because with length 0
                // lastIndex never advances.
                lastIndex = index + len;
            }
            indexes.add(new int[]{index, index + len});
        }
        return indexes;
    }

    /**
     * Makes each occurrence of matchString in source clickable.
     * @param tv TextView to set the input string to.
     * @param source The input string to process.
     * @param matchString The string to search for.
     * @param listener Called when one of the matched spans is clicked.
     */
    public static void linkify(TextView tv, String source, String matchString, View.OnClickListener listener) {
        // Returns without changing the TextView if any input is null or empty.
        if (tv == null || TextUtils.isEmpty(source) || TextUtils.isEmpty(matchString)) return;

        SpannableString spannable = new SpannableString(source);

        ArrayList indexes = indexesOf(source, matchString);
        for (int i = 0; i < indexes.size(); i++) {
            final int[] p = (int[])indexes.get(i);
            // Every match calls the same listener, so a click does not say which occurrence was
            // hit.
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onClick(widget);
                }
            }, p[0], p[1], Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        tv.setText(spannable);
        // ClickableSpan only receives touches when LinkMovementMethod is set.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
