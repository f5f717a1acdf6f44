/*
 * Runs two accounts end to end in one process. Each account gets its own temporary storage root
 * and an EquationManager with a logging listener. It registers by number, using the code fetched
 * from StandInServer, and then starts listening. After that, alice sends bob one message, and main
 * waits for a listener to report it. Both listeners share one CountDownLatch, and whether it is
 * released in time decides the exit status.
 */
package io.pelvilin.equation.example;

import com.gluonhq.snl.StandInServer;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.proxy.WaveProxy;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Two accounts on two fresh storage roots, registered against the stand-in server: alice sends
 * bob a message, and bob's listener prints it.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The count is 1, so the first gotMessageRecord callback on either manager releases the
        // wait in main.
        CountDownLatch received = new CountDownLatch(1);
        EquationManager alice = start("alice", "+15550100", received);
        EquationManager bob = start("bob", "+15550101", received);
        if (alice.isEnabledServerProxy()) {
            new WaveProxy().startProxyService();
        }
        // Bob's recipient key is looked up in alice's own store by bob's ACI, so the key belongs
        // to alice's database rather than bob's.
        RecipientKey bobForAlice = alice.getSqliteStorageBean().getUserData()
                .getUserForServiceId(bob.getSqliteStorageBean().account().getAci()).recipientKey();
        alice.sendMessage(bobForAlice, new Message("hello from alice"), System.currentTimeMillis(), List.of());
        // Waits at most 30 seconds; on timeout ok is false and the program exits with status 1.
        boolean ok = received.await(30, TimeUnit.SECONDS);
        alice.shutdown();
        bob.shutdown();
        System.exit(ok ? 0 : 1);
    }

    /**
     * The listener is set before registration and startListening, so callbacks raised from then on
     * reach it.
     */
    private static EquationManager start(String name, String number, CountDownLatch received) throws Exception {
        EquationManager manager = new EquationManager(new SqliteStorageBean(Files.createTempDirectory(name)));
        // prints every callback; a received message also counts down the latch
        manager.setMessageListener((MessagingClient) Proxy.newProxyInstance(Example.class.getClassLoader(),
                new Class<?>[]{MessagingClient.class}, (proxy, method, callbackArgs) -> {
                    // Object methods such as toString, equals and hashCode are forwarded to the
                    // name string, so for them the proxy acts as that string.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(name, callbackArgs);
                    }
                    if (method.getName().equals("gotMessageRecord")) {
                        MessageRecord record = (MessageRecord) callbackArgs[0];
                        System.out.println(name + " received from " + record.sender().aci() + ": " + record.body());
                        received.countDown();
                    } else {
                        System.out.println(name + " got " + method.getName());
                    }
                    // Every callback returns null, so the interface methods must return void or an
                    // object type; the proxy would throw on a primitive return type.
                    return null;
                }));
        manager.registerAccount(number, null, "SMS");
        // The code is read from StandInServer after registerAccount has asked for it, then
        // confirmed, and its status code is printed.
        String code = StandInServer.get().getVerificationCode(number);
        System.out.println(name + " registers " + number + ": " + manager.confirmRegistrationCode(code).getStatusCode());
        manager.startListening();
        return manager;
    }
}
