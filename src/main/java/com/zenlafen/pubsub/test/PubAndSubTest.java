/*
 * Runs a load test of publish/subscribe over RabbitMQ connections. main reads the topic, publisher
 * count, message count and message size from the command line, opens one PubSubRabbitMQ connection
 * per publisher and attaches two Subscribers to each. Once waitForSubscribersToConnect sees every
 * subscribed flag set, each Publisher gets its own thread and sends numToPublish messages of
 * messageSize bytes to the topic. main then polls every 100 ms until every Subscriber's complete
 * flag is set, and exits. The static fields hold the parsed arguments and both lists, which main
 * and the nested classes share, so they must be set before any Subscriber or Publisher runs.
 */
package com.zenlafen.pubsub.test;

import com.zenlafen.core.common.interfaces.IPubSub;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.pubsub.PubSubConfig;
import com.zenlafen.pubsub.impl.PubSubRabbitMQ;

import java.util.ArrayList;
import java.util.List;

public class PubAndSubTest {

    private static String CLASS_NAME = PubAndSubTest.class.getName();
    public static String topic;
    public static int numPublishers;
    public static int numToPublish;
    public static int numToReceive;
    public static int messageSize;

    public static List<Subscriber> subscribers = new ArrayList<Subscriber>();
    public static List<Publisher> publishers = new ArrayList<Publisher>();

    public static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie) {}
    }

    public static void main(String[] args) throws Exception {

        if (args.length < 4) printUsageAndExit();
        LOGGER.setLogLevel(LOGGER.LogLevel.INFO);

        topic = args[0];
        numPublishers = Integer.parseInt(args[1]);
        numToPublish = Integer.parseInt(args[2]);
        // Each subscriber counts messages from numPublishers - 1 publishers, e.g. 3 publishers of
        // 100 messages give 100 * 2 = 200; a single publisher gives 0, which Subscriber.run treats
        // as already complete.
        numToReceive = numToPublish * (numPublishers - 1);
        messageSize = Integer.parseInt(args[3]);
        LOGGER.info(CLASS_NAME, numPublishers + " publishers will publish " + numToPublish + " messages - each subscriber should receive " + numToReceive + " messages of " + messageSize + " bytes");

        PubSubConfig config = new PubSubConfig();
        config.setUserName("ExampleAccount");
        config.setPassword("password");
        config.setHost("localhost");
        config.setPort(-1);

        List<PubSubRabbitMQ> rabbits = new ArrayList<PubSubRabbitMQ>();
        for (int i = 0; i < numPublishers; i++) {
            PubSubRabbitMQ rabbit = new PubSubRabbitMQ().initialize(config);
            rabbits.add(rabbit);
            // Connection i gets subscriber ids 2i+1 and 2i+2, e.g. i=0 gives 1 and 2 and i=1 gives
            // 3 and 4, so ids run from 1 to 2 * numPublishers without repeats.
            PubAndSubTest.Subscriber subscriber = new PubAndSubTest.Subscriber((i * 2) + 1, rabbit);
            subscribers.add(subscriber);
            subscriber.run();
            subscriber = new PubAndSubTest.Subscriber((i * 2) + 2, rabbit);
            subscribers.add(subscriber);
            subscriber.run();
        }
        // Publishing starts only after every subscriber reports subscribed, so that no subscriber
        // starts counting after messages have already gone out.
        waitForSubscribersToConnect();

        for (int i = 0; i < numPublishers; i++) {
            // Publisher i+1 shares connection i with subscribers 2i+1 and 2i+2; handleConnect
            // compares connections by reference to decide which publishers' counts to add.
            Publisher publisher = new Publisher(i + 1, rabbits.get(i));
            publishers.add(publisher);
            new Thread(publisher).start();
        }

        LOGGER.info(CLASS_NAME, "Waiting for subscribers to complete ...");
        boolean stillRunning = true;
        // There is no timeout, so the loop only ends when every subscriber has reached
        // numToReceive.
        while (stillRunning) {
            pause(100);
            stillRunning = false;
            for (int i = 0; i < subscribers.size(); i++) {
                if (!subscribers.get(i).complete) {
                    stillRunning = true;
                    break;
                }
            }
        }
        LOGGER.info(CLASS_NAME, "All subscribers are complete - exiting");
        // Ends the process even though publisher threads or connection threads may still be
        // running.
        System.exit(0);

    }

    /**
     * Polls every 100 ms until every subscriber's volatile subscribed flag is true; main calls it
     * before publishing, and a Publisher calls it after a failed publish while handleDisconnect
     * may be clearing flags.
     */
    private static void waitForSubscribersToConnect() {
        LOGGER.info(CLASS_NAME, "Waiting for subscribers to connect ...");
        boolean allSubscribed = false;
        while (!allSubscribed) {
            pause(100);
            allSubscribed = true;
            for (int i = 0; i < subscribers.size(); i++) {
                if (!subscribers.get(i).subscribed) {
                    allSubscribed = false;
                    break;
                }
            }
        }
        LOGGER.info(CLASS_NAME, "Subscribers have all connected");
    }

    private static void printUsageAndExit() {
        System.err.println("Usage: PubAndSub <topic> <number of publishers> <number of messages to publish> <messageSize>");
        System.exit(1);
    }

    public static class Publisher implements Runnable {

        private static String CLASS_NAME = Publisher.class.getName();

        private PubSubRabbitMQ rabbitMQ;

        public int id;
        /**
         * Volatile because subscriber callbacks on other threads read it in handleConnect.
         */
        public volatile int numPublished = 0;

        public Publisher(int id, PubSubRabbitMQ rabbitMQ) {
            this.id = id;
            this.rabbitMQ = rabbitMQ;
        }

        public void run() {
            byte[] message = new byte[messageSize];
            for (int i = 0; i < messageSize; i++)
               message[i] = 'a';
            try {
                LOGGER.info(CLASS_NAME, "Publisher number " + id + " starting publishing");
                boolean connected = true;
                // Each pass either publishes and counts one message or catches the failure, pauses
                // and retries, so numPublished counts only publish calls that returned.
                while (numPublished < numToPublish) {
                    try {
                        if (!connected) {
                            // After a failure ... wait for the subscribers to re-subscribe before continuing
                            waitForSubscribersToConnect();
                        }
                        rabbitMQ.publish(topic, null, message);
                        connected = true; // In case we have been failing prior to this
                        // Give subscribers time in which to receive the message
                        pause(numPublishers);
                        // Counted only once the publish call has returned successfully
                        numPublished++;
                        // Logs progress every tenth of the total, e.g. 250 messages log at 25, 50
                        // and so on; fewer than 10 messages give 0, which becomes 1 so every
                        // message logs and the modulo never divides by zero.
                        int modulus = numToPublish / 10;
                        if (modulus == 0) modulus = 1;
                        if (numPublished % modulus == 0) LOGGER.info(CLASS_NAME, "Publisher number " + id + " has published " + numPublished + " messages");
                    }
                    catch (Throwable t) {
                        // Failure whilst publishing - wait and retry
                        if (connected) {
                            LOGGER.error(CLASS_NAME, "Publisher number " + id + " failed to publish : " + t.toString() + " : pausing for 5 seconds");
                            connected = false;
                        }
                        else {
                            LOGGER.info(CLASS_NAME, "Publisher number " + id + " still failing : " + t.toString() + " : pausing for 5 seconds");
                        }
                        pause(5000);
                    }
                }
                LOGGER.info(CLASS_NAME, "Publisher number " + id + " has published " + numPublished + " messages");
            }
            catch (Throwable e) {
                e.printStackTrace();
                System.exit(1);
            }
        }

    }

    public static class Subscriber implements Runnable {

        private static String CLASS_NAME = Subscriber.class.getName();

        private PubSubRabbitMQ rabbitMQ;

        public int id;
        public volatile boolean subscribed = false;
        public volatile boolean complete = false;
        /**
         * Written inside a lock in handleMessage but read and reset outside it.
         */
        public int numReceived = 0;

        public Subscriber(int id, PubSubRabbitMQ rabbitMQ) {
            this.id = id;
            this.rabbitMQ = rabbitMQ;
        }

        public void run() {
            try {
                // With nothing to receive both flags are set at once, so neither
                // waitForSubscribersToConnect nor main's completion loop waits on this subscriber.
                if (numToReceive == 0) {
                    subscribed = true;
                    complete = true;
                    LOGGER.info(CLASS_NAME, "Subscriber " + id + " expecting no messages - exiting");
                    return;
                }
                IPubSub.Callback callback = new IPubSub.Callback() {
                    int bytesReceived = 0;
                    public void handleMessage(String topic, String contentType, byte[] message) {
                        // The lock is the callback object itself, keeping the byte and message
                        // counts in step when messages arrive on more than one thread.
                        synchronized (this) {
                            bytesReceived += message.length;
                            numReceived++;
                        }
                        if (numReceived == 1) LOGGER.info(CLASS_NAME, "Subscriber " + id + " has received its first message");
                        int modulus = numToReceive / 10;
                        if (modulus == 0) modulus = 1;
                        // Once complete is set, every further message is logged, which shows
                        // anything received beyond the target.
                        if (complete || numReceived % modulus == 0) LOGGER.info(CLASS_NAME, "Subscriber " + id + " has received " + numReceived + " messages, total of " + bytesReceived + " bytes received");
                        if (!complete) {
                            if (numReceived >= numToReceive) {
                                LOGGER.info(CLASS_NAME, "Subscriber " + id + " is complete");
                                complete = true;
                            }
                        }
                    }
                    public void handleDisconnect() {
                        LOGGER.info(CLASS_NAME, "Subscriber " + id + " has been disconnected");
                        subscribed = false;
                    }
                    public void handleConnect() {
                        LOGGER.info(CLASS_NAME, "Subscriber " + id + " has been (re)connected");
                        // Upon (re)connection to rabbit MQ - we need to start counting again
                        numReceived = 0;
                        // Count what the publishers on other connections have already published as received
                        for (Publisher publisher : publishers) {
                            if (publisher.rabbitMQ != rabbitMQ) numReceived += publisher.numPublished;
                        }
                        subscribed = true;
                    }
                };
                // Any exception while subscribing prints its stack trace and ends the process with
                // status 1.
                rabbitMQ.subscribe(topic, callback);
            }
            catch (Throwable e) {
                e.printStackTrace();
                System.exit(1);
            }
        }

    }

}
