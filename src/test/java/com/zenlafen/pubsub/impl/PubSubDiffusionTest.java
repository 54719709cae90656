/*
 * Tests PubSubDiffusion against the DiffusionServer from stubs, which is started inside this JVM
 * on a free port. Each test reads the server's topic map right after publish, with no wait, so the
 * value is expected to be on the server by the time publish returns. The config gives no user name
 * or password.
 */
package com.zenlafen.pubsub.impl;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.pubsub.PubSubConfig;
import com.zenlafen.stubs.DiffusionServer;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import static com.zenlafen.pubsub.Broker.bytes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** PubSubDiffusion against the Diffusion server stand-in in stubs/. */
class PubSubDiffusionTest {

	private static PubSubConfig config(int port) {
		return new PubSubConfig("test", null, null, "localhost", port);
	}

	private static String value(DiffusionServer server) {
		return new String(server.topics.get("prices/eu"), StandardCharsets.UTF_8);
	}

	@Test
	void publishedValuesReachTheServer() throws Exception {
		DiffusionServer server = new DiffusionServer(0);
		PubSubDiffusion first = new PubSubDiffusion();
		first.initialize(config(server.getPort()));
		first.publish("prices/eu", null, bytes("one"));
		assertEquals("one", value(server));
		first.publish("prices/eu", null, bytes("two"));
		assertEquals("two", value(server));

		// the topic exists already for a second session
		new PubSubDiffusion().initialize(config(server.getPort())).publish("prices/eu", null, bytes("three"));
		assertEquals("three", value(server));
	}

	@Test
	void initializeFailsWithNothingListening() throws Exception {
		int port;
		// Binds a free port and closes it at once, so nothing is likely to be listening there when
		// initialize tries to connect.
		try (ServerSocket unused = new ServerSocket(0)) {
			port = unused.getLocalPort();
		}
		assertThrows(ServiceException.class, () -> new PubSubDiffusion().initialize(config(port)));
	}
}
