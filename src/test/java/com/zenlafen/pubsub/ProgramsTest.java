/*
 * End-to-end tests that launch Subscribe, PubAndSubTest and PubSubRabbitMQ's main each in a
 * separate JVM, using this JVM's java binary and class path, and judge them by printed output and
 * exit code. start registers each process and a reader thread that copies its merged stdout and
 * stderr into one shared buffer. await polls that buffer, exitCode waits for the process and
 * drains the readers, and stopAll kills whatever is still running after each test. A RabbitMQ
 * broker on localhost must be running, and the Broker helpers publish to it and query it.
 */
package com.zenlafen.pubsub;

import com.zenlafen.pubsub.cli.Subscribe;
import com.zenlafen.pubsub.impl.PubSubRabbitMQ;
import com.zenlafen.pubsub.test.PubAndSubTest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.zenlafen.pubsub.Broker.await;
import static com.zenlafen.pubsub.Broker.bytes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The programs, each run in a JVM of its own against the local broker. */
class ProgramsTest {

	private final List<Process> started = new ArrayList<Process>();
	private final List<Thread> readers = new ArrayList<Thread>();
	/**
	 * StringBuffer is synchronized, so reader threads can append while the test thread searches
	 * it; every process a test starts writes into this one buffer.
	 */
	private final StringBuffer output = new StringBuffer();

	private Process start(Class<?> program, String... args) throws IOException {
		List<String> command = new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), program.getName()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		started.add(process);
		// Without a thread draining the pipe, a chatty process could block on a full output
		// buffer, and its lines would never reach output for await to find.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) output.append(line).append('\n');
			} catch (IOException e) {
				// the process has gone
			}
		});
		reader.start();
		readers.add(reader);
		return process;
	}

	private int exitCode(Process process, int seconds) throws InterruptedException {
		// Fails with the output so far if the process outlives the timeout; exitValue below would
		// otherwise throw for a process that is still running.
		assertTrue(process.waitFor(seconds, TimeUnit.SECONDS), "still running: " + output);
		// Joined so the reader threads finish appending before assertions read output.
		for (Thread reader : readers) reader.join(5000); // the last lines are read
		return process.exitValue();
	}

	@AfterEach
	void stopAll() {
		// Kills any process a test left running, such as a subscriber it never stopped; on a
		// process that has already ended this has no effect.
		started.forEach(Process::destroyForcibly);
	}

	@Test
	void subscribeLogsEachMessageOnAMatchingTopic() throws Exception {
		start(Subscribe.class, "guest", "guest", "localhost", "5672", "fabric.orders.#");
		// A "Reconnected" line is taken as the sign that the subscription is in place before
		// anything is published.
		await("the subscription", 20, () -> output.indexOf("Reconnected") >= 0);

		PubSubRabbitMQ publisher = Broker.connect(false);
		publisher.publish("fabric.orders.new.eu", "text/plain", bytes("first"));
		// Does not match fabric.orders.#, so "[other]" must never appear; it is sent before
		// "last", so the wait for "last" also gives it time to show up.
		publisher.publish("fabric.other.new.eu", "text/plain", bytes("other"));
		// A null content type must still reach the subscriber.
		publisher.publish("fabric.orders.new.eu", null, bytes("last"));
		await("the last message", 10, () -> output.indexOf("Received message [last] on topic [fabric.orders.new.eu]") >= 0);
		assertTrue(output.indexOf("Received message [first] on topic [fabric.orders.new.eu]") >= 0, output.toString());
		assertFalse(output.indexOf("[other]") >= 0, output.toString());
	}

	@Test
	void subscribeWithTooFewArgumentsPrintsItsUsage() throws Exception {
		// Only four arguments, with the topic left out: the program is expected to print its usage
		// and exit with 1.
		assertEquals(1, exitCode(start(Subscribe.class, "guest", "guest", "localhost", "5672"), 20));
		assertTrue(output.indexOf("Usage: Subscribe <userName> <password> <host> <port> <topic>") >= 0, output.toString());
	}

	@Test
	void exitDeletesTheQueueAndExchanges() throws Exception {
		Process subscriber = start(Subscribe.class, "guest", "guest", "localhost", "5672", "fabric.exit.#");
		await("the subscription", 20, () -> output.indexOf("Reconnected") >= 0);
		// "Binding exchange exch_1_<appId> to fabric for exit.#.*"
		String line = output.substring(output.indexOf("Binding exchange exch_1_"));
		// Takes the text between "exch_1_" and the next space; e.g. "Binding exchange exch_1_abc
		// to fabric for exit.#.*" gives "abc".
		String appId = line.substring("Binding exchange exch_1_".length(), line.indexOf(' ', "Binding exchange ".length()));
		assertTrue(Broker.rabbitmqctl("list_exchanges", "name").contains("exch_2_" + appId));

		// destroy asks for normal termination rather than a forced kill, so the program's shutdown
		// handling can delete its exchanges before exitCode returns.
		subscriber.destroy();
		exitCode(subscriber, 20);
		String exchanges = Broker.rabbitmqctl("list_exchanges", "name");
		assertFalse(exchanges.contains("exch_1_" + appId), exchanges);
		assertFalse(exchanges.contains("exch_2_" + appId), exchanges);
	}

	@Test
	void pubAndSubTestEndsWhenEverySubscriberIsComplete() throws Exception {
		// With a unique topic and the arguments "3", "50", "100", the run must end by itself with
		// exit code 0 within 60 seconds and print the completion line.
		assertEquals(0, exitCode(start(PubAndSubTest.class, "fabric.load." + Broker.unique(), "3", "50", "100"), 60), output.toString());
		assertTrue(output.indexOf("All subscribers are complete - exiting") >= 0, output.toString());

		// Clears the first run's output so that the assertions below see only the second run.
		output.setLength(0);
		assertEquals(0, exitCode(start(PubAndSubTest.class, "fabric.load." + Broker.unique(), "1", "50", "100"), 20), output.toString());
		// With "1" in place of "3", no "has received" line may appear.
		assertFalse(output.indexOf("has received") >= 0, output.toString());
	}

	@Test
	void topicMatcherSelfTestPrintsNothing() throws Exception {
		// Run with no arguments; the test expects exit code 0 and no output at all.
		assertEquals(0, exitCode(start(PubSubRabbitMQ.class), 20));
		assertEquals("", output.toString());
	}
}
