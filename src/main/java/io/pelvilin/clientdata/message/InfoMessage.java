/*
 * Stores a local notice type and its string arguments in one column, joined with a unit-separator
 * character, and parses that column back.
 */
package io.pelvilin.clientdata.message;

import java.util.Arrays;

/** A local notice shown in a conversation (missed call, timer change), with its arguments. */
public record InfoMessage(Type type, String... args) {

    public enum Type {
        INFO_CALL_MISSED_INCOMING_VIDEO_CALL, INFO_CALL_MISSED_INCOMING_AUDIO_CALL,
        INFO_TIMER_DISABLED_ME, INFO_TIMER_ME, INFO_TIMER_DISABLED_OTHER, INFO_TIMER_OTHER
    }

    private static final String SEP = "\u001f";

    String encode() {
        return type + (args.length == 0 ? "" : SEP + String.join(SEP, args));
    }

    static InfoMessage decode(String column) {
        if (column == null) {
            return null;
        }
        // Limit -1 keeps empty trailing arguments: the type name followed by one separator yields
        // a single empty argument, while a bare type name yields none.
        String[] f = column.split(SEP, -1);
        return new InfoMessage(Type.valueOf(f[0]), Arrays.copyOfRange(f, 1, f.length));
    }
}
