/*
 * Checks under Robolectric that AttributedStringUtils removes paired tokens from a TextView's text
 * and puts a style or a click handler on the text between each pair.
 */
package com.braneto.android.util;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AttributedStringUtilsTest {

    @Test
    public void tokensAreRemovedAndTheirTextStyledOrLinked() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("Join %gWi-Fi%g in %sSettings%s, then %gwait%g.");
        AttributedStringUtils.setSpanBetweenTokens(view, "%g", true, new ForegroundColorSpan(0xFF333333));
        List<View> clicked = new ArrayList<>();
        // The %s pair becomes a link, and each click on it adds the clicked view to the list.
        AttributedStringUtils.addLink(view, "%s", clicked::add);

        Spanned text = (Spanned) view.getText();
        assertEquals("Join Wi-Fi in Settings, then wait.", text.toString());
        List<String> styled = new ArrayList<>();
        // ClickableSpan extends CharacterStyle, so this query finds the link as well as the two
        // colour spans, which is why three are expected.
        for (Object span : text.getSpans(0, text.length(), CharacterStyle.class)) {
            styled.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        assertEquals(3, styled.size());
        assertEquals(true, styled.containsAll(java.util.Arrays.asList("Wi-Fi", "Settings", "wait")));
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // One direct onClick call must reach the listener exactly once.
        links[0].onClick(view);
        assertEquals(1, clicked.size());

        // A text without the token, such as a plain error message, stays as it is.
        view.setText("Something went wrong");
        // The "#" token does not occur in this text, so addLink must leave it unchanged and must
        // not throw.
        AttributedStringUtils.addLink(view, "#", clicked::add);
        assertEquals("Something went wrong", view.getText().toString());
    }
}
