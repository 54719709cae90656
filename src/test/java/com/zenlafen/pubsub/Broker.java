/*
 * Helpers the RabbitMQ and program tests share. connect builds a PubSubConfig for process "test"
 * on localhost:5672 as guest. unique makes topic segments so that runs don't see each other's
 * messages. rabbitmqctl fails the test on a nonzero exit, and await polls a condition. Recorder
 * keeps its list and counters readable from the test thread while the client's threads write them.
 */
package com.zenlafen.pubsub;

import com.zenlafen.core.common.interfaces.IPubSub;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.pubsub.impl.PubSubRabbitMQ;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the tests share: the local RabbitMQ broker (127.0.0.1:5672, guest/guest) and rabbitmqctl. */
public class Broker {

	public static PubSubRabbitMQ connect(boolean publishLogErrors) throws ServiceException {
		PubSubConfig config = new PubSubConfig("test", "guest", "guest", "localhost", 5672);
		config.setPublishLogErrors(publishLogErrors);
		return new PubSubRabbitMQ().initialize(config);
	}

	public static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** A topic segment no other run has used. */
	public static String unique() {
		// The leading letter and the dropped dashes leave a plain alphanumeric string with no '.',
		// so it stays a single topic segment; e.g. 123e4567-e89b-… becomes t123e4567e89b….
		return "t" + UUID.randomUUID().toString().replace("-", "");
	}

	public static String rabbitmqctl(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>(List.of("rabbitmqctl"));
		command.addAll(List.of(args));
		// Stderr is merged so the assertion message shows everything rabbitmqctl printed. The
		// output is read to the end before waitFor, so a full pipe cannot stall the process.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor() == 0, "rabbitmqctl failed: " + output);
		return output;
	}

	public static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms, so seconds=10 allows at most 100 checks; the loop stops as soon as
		// the condition holds.
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		// Checked once more after the loop so that the last sleep still counts; a condition that
		// is still false fails the test with the description.
		assertTrue(condition.getAsBoolean(), "timed out waiting for " + what);
	}

	/** A callback that records "topic=message" for each message, and counts connects and disconnects. */
	public static class Recorder implements IPubSub.Callback {
		public final List<String> received = new CopyOnWriteArrayList<String>();
		public volatile int connects, disconnects;

		public void handleMessage(String topic, String contentType, byte[] message) {
			received.add(topic + "=" + new String(message, StandardCharsets.UTF_8));
		}

		public void handleDisconnect() {
			disconnects++;
		}

		public void handleConnect() {
			connects++;
		}
	}
}
