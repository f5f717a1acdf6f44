/*
 * Describes a styled or mentioning span of a message body and converts whole lists of spans to and
 * from one text column.
 */
package io.pelvilin.clientdata.message;

import java.util.ArrayList;
import java.util.List;

/** A styled or mentioning range of a message body; mentionUuid is the mentioned ACI or null. */
public record BodyRange(int start, int length, Style style, String mentionUuid) {

    public enum Style {
        NONE, BOLD, ITALIC, SPOILER, STRIKETHROUGH, MONOSPACE
    }

    /** Column form: "start,length,STYLE,mention" joined by ';'. */
    public static String encode(List<BodyRange> ranges) {
        // Null or empty input gives a null column, which decode turns back into an empty list.
        if (ranges == null || ranges.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (BodyRange r : ranges) {
            // Example: ranges (0,4,BOLD,null) and (5,3,null,u1) encode as "0,4,BOLD,;5,3,NONE,u1":
            // a null style is written as NONE and a null mention as an empty field.
            sb.append(sb.isEmpty() ? "" : ";").append(r.start).append(',').append(r.length).append(',')
                    .append(r.style == null ? Style.NONE : r.style).append(',').append(r.mentionUuid == null ? "" : r.mentionUuid);
        }
        return sb.toString();
    }

    public static List<BodyRange> decode(String column) {
        List<BodyRange> out = new ArrayList<>();
        if (column != null && !column.isEmpty()) {
            for (String part : column.split(";")) {
                // Limit -1 keeps the trailing empty mention field, so f[3] always exists and an
                // empty one decodes to null.
                String[] f = part.split(",", -1);
                out.add(new BodyRange(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Style.valueOf(f[2]), f[3].isEmpty() ? null : f[3]));
            }
        }
        return out;
    }
}
