package com.branonex.lib.personalassistant.htmlhandler;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

/**
 * Handles the tags that Html.fromHtml leaves to a TagHandler. Before API 24, Html.toHtml writes a
 * StrikethroughSpan as &lt;strike&gt;, which fromHtml does not know; strike, s and del are turned
 * back into a StrikethroughSpan here. Other unknown tags are ignored and keep only their text.
 */
public class HtmlTagHandler implements Html.TagHandler {

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("strike") || tag.equalsIgnoreCase("s") || tag.equalsIgnoreCase("del")) {
            if (opening) {
                start(output, new Strike());
            } else {
                end(output, Strike.class, new StrikethroughSpan());
            }
        }
    }

    /**
     * Marks where the tag opened with an empty span at the current end of the text.
     */
    private void start(Editable output, Object mark) {
        int len = output.length();
        output.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
    }

    /**
     * Replaces the last open mark of the kind with the real span over the text since it. Empty
     * content gets no span.
     */
    private void end(Editable output, Class<?> kind, Object repl) {
        int len = output.length();
        Object obj = getLast(output, kind);
        if (obj == null) {
            return;
        }
        int where = output.getSpanStart(obj);
        output.removeSpan(obj);
        if (where != len) {
            output.setSpan(repl, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private Object getLast(Editable text, Class<?> kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);
        if (objs.length == 0) {
            return null;
        }
        // A closed tag's mark is removed, so the last mark left is that of the tag closing now.
        return objs[objs.length - 1];
    }

    /**
     * Marker for an open strike tag.
     */
    private static class Strike {
    }
}
