/*
 * Builds EquationManager instances for tests, each on its own temporary SQLite storage root,
 * optionally registered and listening against the JVM-wide StandInServer, and wired to a Recorder
 * that logs every MessagingClient callback. Tests then block in Recorder.call or await until a
 * matching callback arrives or 15 seconds pass. Phone numbers come from one shared counter, so no
 * two managers in a JVM register the same number; StandInServer.register on a known number would
 * drop that account's devices.
 */
package io.pelvilin.equation;

import com.gluonhq.snl.StandInServer;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.RegistrationResponse;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Managers on fresh storage roots, registered against the stand-in server, each with a listener
 * that records every callback.
 */
final class TestSupport {

    /**
     * The seed comes from the clock, so it differs between runs; incrementAndGet keeps numbers
     * unique across threads within the JVM.
     */
    private static final AtomicInteger NUMBERS = new AtomicInteger((int) (System.nanoTime() % 100000));

    private TestSupport() {
    }

    static String newNumber() {
        // Pads the counter to seven digits: when the counter stands at 41234, the next number is
        // +15550041235.
        return "+1555" + String.format("%07d", NUMBERS.incrementAndGet());
    }

    static EquationManager newManager(Recorder listener) throws Exception {
        // A new temporary directory per manager keeps stores independent, and the listener is
        // attached before any other call so that no callback is missed.
        EquationManager manager = new EquationManager(new SqliteStorageBean(Files.createTempDirectory("equation")));
        manager.setMessageListener(listener.client);
        return manager;
    }

    /** A primary device registered with a fresh number, listening. */
    static EquationManager registered(Recorder listener) throws Exception {
        EquationManager manager = newManager(listener);
        String number = newNumber();
        manager.registerAccount(number, null, "SMS");
        // The code issued for this number is read straight from StandInServer.
        RegistrationResponse response = manager.confirmRegistrationCode(StandInServer.get().getVerificationCode(number));
        // Any other status fails the test here, before listening starts.
        assertEquals(200, response.getStatusCode());
        manager.startListening();
        return manager;
    }

    /** The recipient key of other's account in manager's store. */
    static RecipientKey contact(EquationManager manager, EquationManager other) {
        // Looks other up by its ACI in manager's user data and returns the key manager uses for
        // it.
        return manager.getSqliteStorageBean().getUserData()
                .getUserForServiceId(other.getSqliteStorageBean().account().getAci()).recipientKey();
    }

    static Path file(String content) throws Exception {
        Path f = Files.createTempFile("equation", ".txt");
        Files.writeString(f, content);
        return f;
    }

    /** Records every MessagingClient callback as (name, arguments). */
    static final class Recorder {

        final List<Object[]> events = new ArrayList<>();
        final MessagingClient client = (MessagingClient) Proxy.newProxyInstance(Recorder.class.getClassLoader(),
                new Class<?>[]{MessagingClient.class}, (proxy, method, args) -> {
                    // Object methods are answered here and never recorded: hashCode has to return
                    // an int, so it gives 0, equals compares identity, and toString gives
                    // Recorder.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "Recorder";
                    }
                    // The events lock is shared with call, and notifyAll wakes any test thread
                    // waiting there.
                    synchronized (events) {
                        // Proxy passes null args for methods without parameters; an empty array
                        // spares predicates a null.
                        events.add(new Object[]{method.getName(), args == null ? new Object[0] : args});
                        events.notifyAll();
                    }
                    // Every recorded callback returns null to its caller.
                    return null;
                });

        /** Waits for (and consumes) the first callback of that name whose arguments match. */
        Object[] call(String method, Predicate<Object[]> match) throws InterruptedException {
            // The 15-second deadline covers the whole wait, however many unmatching events arrive
            // meanwhile.
            long end = System.currentTimeMillis() + 15000;
            synchronized (events) {
                while (System.currentTimeMillis() < end) {
                    for (Object[] e : events) {
                        if (e[0].equals(method) && match.test((Object[]) e[1])) {
                            // Removing the match consumes it, so a second wait for the same name
                            // needs a later callback; returning at once means the modified list is
                            // not iterated further.
                            events.remove(e);
                            return (Object[]) e[1];
                        }
                    }
                    // wait releases the lock so the proxy can add events, and the 200 ms cap makes
                    // the loop recheck the deadline.
                    events.wait(200);
                }
            }
            // fail always throws; returning it only gives the method a value of its return type.
            return fail("no callback " + method);
        }

        /** The first argument of the first callback of that name whose first argument matches. */
        @SuppressWarnings("unchecked")
        <T> T await(String method, Predicate<T> first) throws InterruptedException {
            // Matches on the first argument only and returns that argument from the consumed
            // callback.
            return (T) call(method, args -> first.test((T) args[0]))[0];
        }

        <T> T await(String method) throws InterruptedException {
            return await(method, x -> true);
        }
    }
}
