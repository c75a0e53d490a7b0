/*
 * Tests the JMS callback paths. A listener on a consumer reached through the tunnel's JNDI gets
 * queue messages, and a CallbackServer made over HTTP fires a listener. HttpCallbackServer's queue
 * drops expired requests. Listener records each message as its text followed by its set of
 * property names, so expected values read like "message 0[number]". The static connection is
 * opened by session and closed at the end of each test that opened it.
 */
package com.cynonix.proxy;

import static org.junit.Assert.*;

import com.cynonix.proxy.callback.CallbackServer;
import com.cynonix.proxy.callback.HttpCallbackClient;
import com.cynonix.proxy.callback.HttpCallbackServer;

import java.util.Collections;
import java.util.Hashtable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.Test;

public class CallbackTest {

    /** Keeps the text and the property names of each message it is given. */
    static class Listener implements MessageListener {
        /**
         * Unbounded: the delivery thread adds and the test thread polls.
         */
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();

        public void onMessage(Message message) {
            try {
                // HashSet's toString gives "[number]" for one property and "[]" for none.
                Set names = new HashSet(Collections.list(message.getPropertyNames()));
                received.add(((TextMessage) message).getText() + names);
            } catch (Exception e) {
                // The exception text is recorded instead of thrown, so a test can assert on it,
                // e.g. the NullPointerException from a null message.
                received.add(e.toString());
            }
        }

        String next() throws InterruptedException {
            // Gives null after 20 seconds with nothing received, which fails the caller's
            // assertion.
            return received.poll(20, TimeUnit.SECONDS);
        }
    }

    static Connection connection;

    /** a session of the ActiveMQ broker on the servlet's side, reached through the tunnel's JNDI */
    static Session session(Context[] context) throws Exception {
        // The client environment names the tunnel server; the two tunnel entries tell it to open
        // an in-VM, non-persistent ActiveMQ broker context on the servlet's side.
        Hashtable env = NamingContextFactoryTest.env(TunnelServer.url());
        env.put(Tunnel.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        env.put(Tunnel.PROVIDER_URL, "vm://localhost?broker.persistent=false&broker.useJmx=false");
        // The context comes back through the one-element array, because the method returns the
        // session.
        context[0] = new InitialContext(env);
        ConnectionFactory factory = (ConnectionFactory) context[0].lookup("ConnectionFactory");
        connection = factory.createConnection();
        // Without start, no message is delivered to listeners.
        connection.start();
        return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @Test
    public void queueMessagesReachTheClientsListener() throws Exception {
        Context[] context = new Context[1];
        Session session = session(context);
        // The dynamicQueues/ prefix makes ActiveMQ's JNDI create the queue named callbacks on
        // lookup.
        Queue queue = (Queue) context[0].lookup("dynamicQueues/callbacks");
        Listener listener = new Listener();
        session.createConsumer(queue).setMessageListener(listener);
        MessageProducer producer = session.createProducer(queue);
        Set<String> expected = new HashSet<String>();
        for (int i = 0; i < 3; i++) {
            TextMessage message = session.createTextMessage("message " + i);
            message.setStringProperty("number", "" + i);
            producer.send(message);
            expected.add("message " + i + "[number]");
        }
        // Compared as sets, so delivery order does not matter.
        Set<String> received = new HashSet<String>();
        for (int i = 0; i < 3; i++)
            received.add(listener.next());
        assertEquals(expected, received);
        connection.close();
    }

    @Test
    public void callbackServerFiresTheClientsListener() throws Throwable {
        // The session only serves to create the message; its connection is closed at the end.
        TextMessage message = session(new Context[1]).createTextMessage("fired");
        CallbackServer server = HttpCallbackClient.createCallbackServer(TunnelServer.servletUrl(), Tunnel.env);
        Listener listener = new Listener();
        server.setMessageListener(listener);
        server.fireMessageListener(message);
        assertEquals("fired[]", listener.next());
        // The null reaches Listener, whose getPropertyNames call throws the NullPointerException
        // that the assertion looks for.
        server.fireMessageListener(null);
        assertTrue("a null argument reaches the listener", listener.next().startsWith("java.lang.NullPointerException"));
        connection.close();
    }

    @Test
    public void expiredMessagesAreDropped() throws Exception {
        HttpCallbackServer server = new HttpCallbackServer(new Hashtable());
        ActiveMQTextMessage expired = new ActiveMQTextMessage();
        // Expiry set one second in the past, so push must discard it.
        expired.setJMSExpiration(System.currentTimeMillis() - 1000);
        java.lang.reflect.Method onMessage = MessageListener.class.getMethod("onMessage", Message.class);
        server.push(TunnelData.createInvokeRequest(1, onMessage, new Object[] {expired}, null));
        Marshalable live = TunnelData.createInvokeRequest(1, onMessage, new Object[] {new ActiveMQTextMessage()}, null);
        server.push(live);
        // Only the live request comes out, and an empty queue then gives null.
        assertSame(live, server.pop());
        assertNull(server.pop());
    }
}
