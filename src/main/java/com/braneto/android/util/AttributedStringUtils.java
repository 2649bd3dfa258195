package com.braneto.android.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Styles the parts of a TextView's text that sit between a pair of tokens, e.g. "%gtext%g". Every
 * pair in the text is handled; a text without the token is left as it is.
 */
public class AttributedStringUtils {

    public interface LinkClick {
        void invoke(View view);
    }

    private interface SpanFactory {
        Object create(boolean first);
    }

    /**
     * @param removeTokens take the tokens out of the text, leaving only what they enclosed
     */
    public static void setSpanBetweenTokens(TextView textView, String token, boolean removeTokens, final CharacterStyle span) {
        // A span object marks one range only, so further pairs get a wrapper of it.
        applyBetweenTokens(textView, token, removeTokens, first -> first ? span : CharacterStyle.wrap(span));
    }

    /**
     * Makes the text between each pair of tokens a link that calls linkClick; the tokens are removed.
     */
    public static void addLink(TextView textView, String token, final LinkClick linkClick) {
        applyBetweenTokens(textView, token, true, first -> new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                linkClick.invoke(widget);
            }
        });
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void applyBetweenTokens(TextView textView, String token, boolean removeTokens, SpanFactory spans) {
        SpannableStringBuilder text = new SpannableStringBuilder(textView.getText());
        boolean first = true;
        int from = 0;
        while (true) {
            int start = text.toString().indexOf(token, from);
            if (start < 0) {
                break;
            }
            int end = text.toString().indexOf(token, start + token.length());
            if (end < 0) {
                break;
            }
            if (removeTokens) {
                text.delete(end, end + token.length());
                text.delete(start, start + token.length());
                end -= token.length();
            } else {
                start += token.length();
            }
            text.setSpan(spans.create(first), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            first = false;
            from = removeTokens ? end : end + token.length();
        }
        textView.setText(text);
    }
}
