/*
 * Runs a command-line subscriber that takes user name, password, host, port and topic from its
 * arguments, connects through the RabbitMQ pub/sub client and logs each message received on that
 * topic. Logging is lowered to errors only, while received messages and reconnects still appear
 * through forced info output.
 */
package com.zenlafen.pubsub.cli;

import com.zenlafen.core.common.interfaces.IPubSub;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.pubsub.PubSubConfig;
import com.zenlafen.pubsub.impl.PubSubRabbitMQ;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class Subscribe {

	private static final String CLASS_NAME = Subscribe.class.getName();

	public static void main(String[] args) throws Exception {
	
		// Any call with fewer than five arguments prints the usage line and exits with status 1;
		// arguments past the fifth are ignored.
		if (args.length < 5)
			printUsageAndExit();
		
		Charset.forName("UTF-8");

		// REDUCE log level to minimum by default
		LOGGER.setLogLevel(LOGGER.LogLevel.ERROR);
		
		// A non-numeric port makes Integer.parseInt throw NumberFormatException, which escapes
		// main because nothing here catches it.
		PubSubRabbitMQ rabbitMQ = new PubSubRabbitMQ().initialize(new PubSubConfig("SUBSCRIBER", args[0], args[1], args[2], Integer.parseInt(args[3])));
		try {
			rabbitMQ.subscribe(args[4], new IPubSub.Callback() {

				int					numReceived	= 0;

				@Override
				public void handleMessage(String topic, String contentType, byte[] message) {
					numReceived++;
					String mStr;
					try {
						mStr = new String(message, "UTF-8");
						LOGGER.forceInfo(CLASS_NAME, "Received message [" + mStr + "] on topic [" + topic + "]");
					} catch (UnsupportedEncodingException e) {
						mStr = new String(message);
						LOGGER.forceInfo(CLASS_NAME, "Received message [" + mStr + "] on topic [" + topic + "]");
					}
				}

				@Override
				public void handleDisconnect() {
					LOGGER.warn(CLASS_NAME, "Disconnected");
				}

				@Override
				public void handleConnect() {
					LOGGER.forceInfo(CLASS_NAME, "Reconnected");
				}
			});
		} catch(ServiceException sx) {
			// A failed subscribe is only logged, not rethrown, and main then returns normally.
			LOGGER.error(CLASS_NAME, "Failed to subscribe to " + args[4] + " with exception : " + sx.toString());
		}
	}

	private static void printUsageAndExit() {
		System.err.println("Usage: Subscribe <userName> <password> <host> <port> <topic>");
		System.exit(1);
	}
}
