package io.pelvilin.equation;

import java.util.logging.Logger;

/**
 * Cheats: behaviour changes the user can switch on. A cheat acts only while cheats are enabled as
 * a whole. The flags live in the preferences, so they persist.
 */
public class CheatManager {

    private static final Logger LOG = Logger.getLogger(CheatManager.class.getName());

    /** No read receipts are sent. */
    public static final String CHEAT_RECEIPT = "cheat.receipt";
    /** Incoming thumbs up reactions become thumbs down and the other way round. */
    public static final String CHEAT_INCOMING_THUMB_SWITCH = "cheat.incomingthumbswitch";

    private static final String CHEATS_ENABLED = "cheats.enabled";

    private final EquationManager manager;

    public CheatManager(EquationManager manager) {
        this.manager = manager;
    }

    /**
     * Always returns true.
     */
    public boolean enableCheats(boolean enable) {
        manager.getSqliteStorageBean().preference().putBoolean(CHEATS_ENABLED, enable);
        LOG.info("Cheats enabled: " + enable);
        return true;
    }

    public boolean hasCheatsEnabled() {
        return manager.getSqliteStorageBean().preference().getBoolean(CHEATS_ENABLED, false);
    }

    public boolean setCheatFor(String cheat, boolean val) {
        manager.getSqliteStorageBean().preference().putBoolean(cheat, val);
        return true;
    }

    public boolean hasCheatFor(String cheat) {
        // A stored flag counts only while the master switch is on; turning cheats off keeps every
        // flag for later.
        return hasCheatsEnabled() && manager.getSqliteStorageBean().preference().getBoolean(cheat, false);
    }

    /**
     * Swaps every thumbs up (U+1F44D, UTF-8 F0 9F 91 8D) with thumbs down (U+1F44E, F0 9F 91 8E).
     */
    public static byte[] flipThumbsUpDown(byte[] emojiUtf8) {
        // Works on a copy, so the caller's array is never changed.
        byte[] answer = emojiUtf8.clone();
        // The bound keeps all four bytes of a candidate sequence inside the array; shorter input
        // comes back as an unchanged copy.
        for (int i = 0; i + 3 < answer.length; i++) {
            if (answer[i] == (byte) 0xF0 && answer[i + 1] == (byte) 0x9F && answer[i + 2] == (byte) 0x91
                    && (answer[i + 3] == (byte) 0x8D || answer[i + 3] == (byte) 0x8E)) {
                answer[i + 3] = answer[i + 3] == (byte) 0x8D ? (byte) 0x8E : (byte) 0x8D;
                // Together with the loop step this moves past all four bytes of the matched emoji,
                // so the byte just swapped is not examined again.
                i += 3;
            }
        }
        return answer;
    }
}
