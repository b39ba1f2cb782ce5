/*
 * Turns HTML ul, ol and li tags into Android spans while Html parses the markup. An opening list
 * tag pushes its type on tagStack, and an ol also pushes a counter starting at 1 on indexStack;
 * closing tags pop them again. An opening li drops a zero-width marker span and, inside an ol,
 * writes the item number. The closing li finds that marker through applySpan and replaces it with
 * indent and bullet spans over the item's text.
 */
package html.lists;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class ListTagHandler implements Html.TagHandler {
    // Marks the start of an <li> inside <ul>
    public static class BulletItemSpan {
    }

    // Marks the start of an <li> inside <ol>
    public static class OrderedItemSpan {
    }

    public static final BulletSpan BULLET_SPAN = new BulletSpan(10);
    /**
     * The innermost open list type is on top, and li tags read it, so an li outside any ul or ol
     * makes peek throw EmptyStackException.
     */
    public Stack<String> tagStack = new Stack<String>();
    public Stack<Integer> indexStack = new Stack<Integer>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

        if(tag.equalsIgnoreCase("ul")) {
            if(opening) {
                tagStack.push(tag);
            } else {
                tagStack.pop();
            }
        } else if(tag.equalsIgnoreCase("ol")) {
            if(opening) {
                tagStack.push(tag);
                indexStack.push(1);
            }
            else {
                tagStack.pop();
                indexStack.pop();
            }
        } else if(tag.equalsIgnoreCase("li")) {
            if(opening) {
                // Each item starts on a new line unless the output is empty or already ends in
                // one.
                if(output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append("\n");
                }
                String parentList = tagStack.peek();
                if(parentList.equalsIgnoreCase("ol")) {
                    output.setSpan(new OrderedItemSpan(), output.length(), output.length(), Spanned.SPAN_MARK_MARK);
                    output.append(indexStack.peek().toString() + ". ");
                    // Bumps the counter of the innermost ol, so the next item prints 2., then 3.,
                    // and so on.
                    indexStack.push(indexStack.pop() + 1);
                } else if(parentList.equalsIgnoreCase("ul")) {
                    output.setSpan(new BulletItemSpan(), output.length(), output.length(), Spanned.SPAN_MARK_MARK);
                }
            } else {
                if(tagStack.peek().equalsIgnoreCase("ul")) {
                    if(output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }
                    // Nested items get a smaller bullet gap; the indentation comes from the leading margin span
                    int nBullet = 10;
                    // At depth 1 the gap stays 10. Deeper lists subtract BULLET_SPAN's margin, and
                    // from depth 3 they lose another 20 per extra level, while the leading margin
                    // grows by 20 per level.
                    if(tagStack.size() > 1) {
                        nBullet = 10 - BULLET_SPAN.getLeadingMargin(true);
                        if(tagStack.size() > 2) {
                            nBullet -= (tagStack.size() - 2)*20;
                        }
                    }
                    applySpan(output, BulletItemSpan.class, new LeadingMarginSpan.Standard((tagStack.size() - 1)*20), new BulletSpan(nBullet));
                } else if (tagStack.peek().equalsIgnoreCase("ol")) {
                    if(output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }
                    // The margin is 0 for a top-level ol and 20 at any deeper level: depth 3 gives
                    // 40 - 20 and depth 4 gives 60 - 40.
                    int nScaleFactor = (tagStack.size() - 1)*20;
                    if(tagStack.size() > 2){
                        nScaleFactor -= (tagStack.size() - 2)*20;
                    }
                    applySpan(output, OrderedItemSpan.class, new LeadingMarginSpan.Standard(nScaleFactor));
                }
            }
        }
    }

    /***************************************************************************
     * Applies span to string
     *
     **************************************************************************/

    public static void applySpan(Editable text, Class<?> pSpanClass, Object... spans) {
        int nCharPositionTo = text.length();
        Object pSpan = null;
        Object[] aSpanArray;

        aSpanArray = text.getSpans(0, text.length(), pSpanClass);

        if (aSpanArray.length == 0) {
            pSpan = null;
        } else {
            // The last marker that getSpans returns is taken as the item being closed.
            pSpan = aSpanArray[aSpanArray.length - 1];
        }

        int nCharPositionFrom = text.getSpanStart(pSpan);

        // Removing the marker keeps a later close from finding this item again.
        text.removeSpan(pSpan);

        // An item with no text gets no spans.
        if (nCharPositionFrom != nCharPositionTo) {
            for (Object span : spans) {
                text.setSpan(span, nCharPositionFrom, nCharPositionTo, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
