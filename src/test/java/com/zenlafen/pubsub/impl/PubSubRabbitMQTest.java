/*
 * Tests PubSubRabbitMQ against the local broker, each test on topics made unique with
 * Broker.unique so that runs don't interfere. Publisher and subscriber are usually separate
 * instances, each with its own connection. Delivery is asynchronous, so a test waits with
 * Broker.await for a message sent after the ones under test, then checks what each Recorder got.
 * Some tests change the broker through rabbitmqctl by closing connections, adding a restricted
 * user or stopping the app; the user and the stop are undone in finally blocks.
 */
package com.zenlafen.pubsub.impl;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.pubsub.Broker;
import com.zenlafen.pubsub.Broker.Recorder;
import com.zenlafen.pubsub.PubSubConfig;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.zenlafen.pubsub.Broker.await;
import static com.zenlafen.pubsub.Broker.bytes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PubSubRabbitMQTest {

	@Test
	void deliversToEveryMatchingCallbackOfOtherInstancesOnly() throws Exception {
		String base = "fabric." + Broker.unique();
		PubSubRabbitMQ publisher = Broker.connect(false);
		PubSubRabbitMQ subscriber = Broker.connect(false);
		Recorder own = new Recorder(), oneSegment = new Recorder(), exact = new Recorder(), star = new Recorder(), hash = new Recorder();
		// own is subscribed on the publishing instance and is expected to see only messages that
		// another instance published.
		publisher.subscribe(base + ".#", own);
		// subscribed first, so it would be called before the others for the same message
		subscriber.subscribe(base + ".*", oneSegment);
		subscriber.subscribe(base + ".a.b", exact);
		subscriber.subscribe(base + ".*.b", star);
		subscriber.subscribe(base + ".#", hash);

		publisher.publish(base + ".a.b", "text/plain", bytes("hello"));
		// hash matches every topic under base, so once it has the message the other matching
		// callbacks on that instance are expected to have it too.
		await("the message", 10, () -> hash.received.size() == 1);
		for (Recorder matching : new Recorder[] { exact, star, hash }) {
			assertEquals(List.of(base + ".a.b=hello"), matching.received);
		}
		// base.* matches one segment only, and a.b is two segments, so nothing reaches this
		// callback.
		assertTrue(oneSegment.received.isEmpty());

		// routed after the publisher's own message, so that one would have come first
		subscriber.publish(base + ".done", null, bytes("done"));
		// own must hold only "done" from the other instance, never the "hello" that its own
		// instance published earlier.
		await("the other instance's message", 10, () -> own.received.size() > 0);
		assertEquals(List.of(base + ".done=done"), own.received);
	}

	@Test
	void unSubscribeOfTheLastCallbackStopsDelivery() throws Exception {
		String base = "fabric." + Broker.unique();
		PubSubRabbitMQ publisher = Broker.connect(false);
		PubSubRabbitMQ subscriber = Broker.connect(false);
		Recorder first = new Recorder(), second = new Recorder(), sentinel = new Recorder();
		subscriber.subscribe(base + ".a", first);
		subscriber.subscribe(base + ".a", second);
		subscriber.subscribe(base + ".b", sentinel);

		// Removing one of two callbacks on the same topic leaves delivery running for the other.
		subscriber.unSubscribe(base + ".a", first);
		publisher.publish(base + ".a", null, bytes("one"));
		await("the message", 10, () -> second.received.size() == 1);
		assertTrue(first.received.isEmpty());

		subscriber.unSubscribe(base + ".a", second);
		publisher.publish(base + ".a", null, bytes("two"));
		// The sentinel goes out after "two" on another topic, so by the time it arrives, "two"
		// would have arrived too if base.a were still subscribed.
		publisher.publish(base + ".b", null, bytes("sentinel"));
		await("the sentinel", 10, () -> sentinel.received.size() == 1);
		// Still only "one": the last unSubscribe on base.a ended delivery for that topic.
		assertEquals(1, second.received.size());
	}

	@Test
	void refusesInvalidTopicsContentTypesAndCallbacks() throws Exception {
		PubSubRabbitMQ rabbit = Broker.connect(false);
		Recorder callback = new Recorder();
		// Each of these topics is expected to be refused by both publish and subscribe: a first
		// segment other than fabric, a bare "fabric", and one ending in a dot.
		for (String topic : new String[] { "orders.new", "fabric", "fabric." }) {
			assertThrows(ServiceException.class, () -> rabbit.publish(topic, null, bytes("x")), topic);
			assertThrows(ServiceException.class, () -> rabbit.subscribe(topic, callback), topic);
		}
		assertEquals("Topic may not be null", assertThrows(ServiceException.class, () -> rabbit.publish(null, null, bytes("x"))).getMessage());
		assertEquals("Message may not be null", assertThrows(ServiceException.class, () -> rabbit.publish("fabric.x", null, null)).getMessage());
		// An unknown content type is refused, while null passes in the other tests.
		assertThrows(ServiceException.class, () -> rabbit.publish("fabric.x", "text/nonsense", bytes("x")));

		rabbit.subscribe("fabric.x", callback);
		// Subscribing the same callback to the same topic a second time is refused, and so is
		// unSubscribe from a topic the callback never joined.
		assertThrows(ServiceException.class, () -> rabbit.subscribe("fabric.x", callback));
		assertThrows(ServiceException.class, () -> rabbit.unSubscribe("fabric.y", callback));
		// A null host is refused by initialize itself.
		assertThrows(ServiceException.class, () -> new PubSubRabbitMQ().initialize(new PubSubConfig("test", "guest", "guest", null, 5672)));
	}

	@Test
	void errorTopicsArePublishedOnlyWhenTheConfigAllows() throws Exception {
		String topic = "apps.errors." + Broker.unique();
		PubSubRabbitMQ subscriber = Broker.connect(false);
		Recorder errors = new Recorder();
		subscriber.subscribe(topic, errors);

		// With publishLogErrors false this message is expected to be dropped, so the list ends up
		// holding only the second message.
		Broker.connect(false).publish(topic, null, bytes("dropped"));
		Broker.connect(true).publish(topic, null, bytes("published"));
		await("the allowed message", 10, () -> errors.received.size() > 0);
		assertEquals(List.of(topic + "=published"), errors.received);
	}

	@Test
	void reconnectsAfterTheBrokerClosesTheConnection() throws Exception {
		String topic = "fabric." + Broker.unique() + ".x";
		PubSubRabbitMQ publisher = Broker.connect(false);
		PubSubRabbitMQ subscriber = Broker.connect(false);
		Recorder callback = new Recorder();
		subscriber.subscribe(topic, callback);
		// subscribe on a connected instance reports one connect straight away.
		assertEquals(1, callback.connects);

		// The broker closes every client connection, the publisher's included; "test" is the
		// explanation passed to rabbitmqctl.
		Broker.rabbitmqctl("close_all_connections", "test");
		await("the disconnect", 10, () -> callback.disconnects == 1);
		// Both must be back: the subscriber reports a second connect, and the publisher is
		// connected again before it publishes.
		await("the reconnect", 15, () -> callback.connects == 2 && publisher.isConnected());

		publisher.publish(topic, null, bytes("after"));
		publisher.publish(topic, null, bytes("sentinel"));
		await("the messages", 10, () -> callback.received.size() >= 2);
		// The extra half second lets duplicates arrive; a subscription restored twice would
		// deliver each message twice and fail the equality below.
		Thread.sleep(500);
		assertEquals(List.of(topic + "=after", topic + "=sentinel"), callback.received);
	}

	@Test
	void closesTheConnectionOfAFailedSetupBeforeTheRetry() throws Exception {
		String user = "limited" + Broker.unique();
		Broker.rabbitmqctl("add_user", user, "password");
		try {
			// may declare the shared exchanges but not its own, so each setup fails after the connection opens
			Broker.rabbitmqctl("set_permissions", "-p", "/", user, "^(fabric|apps|Junk)$", ".*", ".*");
			PubSubRabbitMQ rabbit = new PubSubRabbitMQ().initialize(new PubSubConfig("test", user, "password", "localhost", 5672));
			// Setup is expected to fail after the connection opens, so initialize returns an
			// instance that is not connected instead of throwing.
			assertFalse(rabbit.isConnected());
			// Long enough for the first retry to take place.
			Thread.sleep(7000); // the first retry
			// Exactly one connection for this user after the retry: the failed attempt's
			// connection must have been closed, not left open beside the new one.
			assertEquals(1, Broker.rabbitmqctl("list_connections", "user").lines().filter(user::equals).count());
		} finally {
			Broker.rabbitmqctl("delete_user", user);
		}
	}

	@Test
	void connectsOnceTheBrokerIsBack() throws Exception {
		// Stops the RabbitMQ application while the node stays up, so connections are refused until
		// start_app.
		Broker.rabbitmqctl("stop_app");
		PubSubRabbitMQ rabbit;
		Recorder callback = new Recorder();
		try {
			// Expected to succeed with the broker down; subscribe then registers the callback and
			// reports one disconnect.
			rabbit = Broker.connect(false);
			rabbit.subscribe("fabric.back", callback);
			assertFalse(rabbit.isConnected());
			assertEquals(1, callback.disconnects);
		} finally {
			Broker.rabbitmqctl("start_app");
		}
		// Once the broker is back, the instance must connect by itself and report exactly one
		// connect to the callback.
		await("the connect", 20, () -> callback.connects == 1);
		assertTrue(rabbit.isConnected());
	}
}
