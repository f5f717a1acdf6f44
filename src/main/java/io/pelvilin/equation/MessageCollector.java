package io.pelvilin.equation;

import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.MessageRecord;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Removes disappearing messages once their timer has run out (expireStarted + expiresIn seconds)
 * and expired stories. It sleeps until the next message expires, at most a minute, or until
 * trigger() tells it that a timer was started; the listener then gets the message with its
 * running timer.
 */
public class MessageCollector extends Thread {

    private static final Logger LOG = Logger.getLogger(MessageCollector.class.getName());

    private static final long MAX_SLEEP_MS = 60_000;

    private final MessagingClient listener;
    private final MessageData messageData;
    private final StoryService storyService;
    private final Function<MessageDbRecord, MessageRecord> toRecord;
    /** Messages whose running timer the listener already knows about. */
    private final Set<MessageKey> running = new HashSet<>();
    /**
     * Read and written only while holding this object's monitor.
     */
    private boolean triggered;

    public MessageCollector(MessagingClient listener, MessageData messageData, StoryService storyService,
            Function<MessageDbRecord, MessageRecord> toRecord) {
        super("Equation-collector");
        // A daemon thread, so it never keeps the JVM alive.
        setDaemon(true);
        this.listener = listener;
        this.messageData = messageData;
        this.storyService = storyService;
        this.toRecord = toRecord;
    }

    public synchronized void trigger() {
        triggered = true;
        notifyAll();
    }

    @Override
    public void run() {
        // The first pass reports no running timers: those already running at start are only marked
        // as known.
        boolean first = true;
        while (true) {
            // If collect throws, the next attempt comes after the full minute.
            long next = System.currentTimeMillis() + MAX_SLEEP_MS;
            try {
                next = collect(!first);
            } catch (RuntimeException ex) {
                LOG.log(Level.SEVERE, "Could not collect expired messages", ex);
            }
            first = false;
            synchronized (this) {
                long wait = next - System.currentTimeMillis();
                try {
                    // A trigger that arrived while collect ran is seen here, so it is never lost
                    // by waiting.
                    if (!triggered && wait > 0) {
                        wait(wait);
                    }
                } catch (InterruptedException ex) {
                    // An interrupt ends the thread.
                    return;
                }
                triggered = false;
            }
        }
    }

    /** Removes what expired and returns when the next running timer ends (at most a minute from now). */
    private long collect(boolean report) {
        long now = System.currentTimeMillis();
        long next = now + MAX_SLEEP_MS;
        storyService.removeExpired(now);
        for (MessageDbRecord message : messageData.getExpiringMessages()) {
            // expiresIn is in seconds, expireStarted in milliseconds: started at 1,000,000 with 30
            // seconds ends at 1,030,000.
            long end = message.expireStarted() + message.expiresIn() * 1000L;
            if (end <= now) {
                LOG.info("Message " + message.key() + " expired");
                messageData.deleteByKey(message.key());
                // Removed so that the set keeps only messages whose timers are still running.
                running.remove(message.key());
                if (listener != null) {
                    listener.gotMessageRemoved(message.receiverKey(), message.key(), false);
                }
            } else {
                next = Math.min(next, end);
                // add is false for a key already known, so each running timer is reported at most
                // once.
                if (running.add(message.key()) && report && listener != null) {
                    listener.gotUpdatedMessageRecord(toRecord.apply(message));
                }
            }
        }
        return next;
    }
}
