package com.zenlafen.pubsub.impl;

import com.zenlafen.core.common.interfaces.IPubSub;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.util.UUIDUtil;
import com.zenlafen.core.nio.common.MimeTypes;
import com.zenlafen.pubsub.PubSubConfig;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PubSubRabbitMQ implements IPubSub {
	private static final String CLASS_NAME = PubSubRabbitMQ.class.getName();
	private static final String EXCHANGE_NAME_JUNK = "Junk";
	private static final Set<String> ffPublishExchanges = new HashSet<String>();
	
	static {
		ffPublishExchanges.add("fabric");
		ffPublishExchanges.add("apps");
		ffPublishExchanges.add(EXCHANGE_NAME_JUNK);
	}

	private boolean connected = false;
	private PubSubConfig config;
	private String appId;
	private ConnectionFactory factory;
	private Connection connection;
	private Channel channel;
	private String subscriberQueueName;
	private String exchPerSubOne, exchPerSubTwo; 
	
	private final Map<String, List<Callback>> topicToCallbacksMap = Collections.synchronizedMap(new LinkedHashMap<String, List<Callback>>());
	private Thread reconnectThread = null;
	
	public PubSubRabbitMQ() {
	}
	
	@Override
	public PubSubRabbitMQ initialize(Object config) throws ServiceException {
		this.config = (PubSubConfig) config;
		return initialize();
	}

	public boolean isConnected() {
		return connected;
	}
	
	public String getProcessName() {
		// Falls back to a fixed name when no process name is configured.
		return config.getProcessName() == null ? "UnidentifiedProcess" : config.getProcessName(); 
	}

	private PubSubRabbitMQ initialize() throws ServiceException {
		if (config.getHost() == null) {
			throw new ServiceException("Host is required in config");
		}
		// A port of 0 is treated as not configured.
		if (config.getPort() == 0) {
			throw new ServiceException("Port is required in config");
		}
		if (config.getUserName() == null) {
			throw new ServiceException("UserName is required in config");
		}
		if (config.getPassword() == null) {
			throw new ServiceException("Password is required in config");
		}
		
		// A fresh id for each initialize call. It names the private exchanges and tags every
		// message this instance publishes.
		appId = UUIDUtil.getURLSafeBase64UUID();
		
		factory = new ConnectionFactory();
		factory.setHost(config.getHost());
		factory.setPort(config.getPort());
		factory.setUsername(config.getUserName());
		factory.setPassword(config.getPassword());
		// The reconnect below is the only one: the client's own recovery would deliver each message twice.
		factory.setAutomaticRecoveryEnabled(false);
		connectToServer();
		// A failed first connect does not fail initialize. Connecting is retried in the
		// background.
		if (connected == false) {
			runReconnectThread();
		}
		
		// On JVM exit, removes the server-side objects that are tied to this appId.
		Runtime.getRuntime().addShutdownHook(new Thread(
			    new Runnable() {
			        public void run() {
		        		closeChannelsEtc();
			        }
			    }
			));
		
		return this;
	}
	
	private synchronized void runReconnectThread() {
		// Runs at most one retry loop. The field is cleared when the loop ends so that a later
		// shutdown signal can start a new one; a drop that came while the loop was ending starts one there.
		if (reconnectThread == null) {
			reconnectThread = new Thread(new Runnable() {
				public void run() {
					while (connected == false) {
						try {
							// Retries every 5 seconds until connectToServer succeeds.
							Thread.sleep(5000);
						} catch (InterruptedException e) {}
						connectToServer();
					}
					synchronized (PubSubRabbitMQ.this) {
						reconnectThread = null;
						if (connected == false) runReconnectThread();
					}
				}
			});
			reconnectThread.start();
		}
	}
	
	private void closeChannelsEtc() {

		// Nothing was declared on the server unless a connection succeeded.
		if (connected == false) return;
		
		try {
			// Removes this process's queue and per-appId exchanges. Each delete is tried
			// separately so that one failure does not stop the others.
			channel.queueDelete(subscriberQueueName);
			LOGGER.forceInfo(CLASS_NAME, 
					"closeChannels for appId " + appId + " deleted queue " + subscriberQueueName);
		}
		catch (Throwable e) {
			LOGGER.forceWarn(CLASS_NAME, 
					"closeChannels for appId " + appId + " failed to delete queue " + subscriberQueueName + " : " + e.getMessage());
		}
		
		try {
			channel.exchangeDelete(exchPerSubTwo);
			LOGGER.forceInfo(CLASS_NAME, 
					"closeChannels for appId " + appId + " deleted channel " + exchPerSubTwo);
		}
		catch (Throwable e) {
			LOGGER.forceWarn(CLASS_NAME, 
					"closeChannels for appId " + appId + " failed to delete channel " + exchPerSubTwo + " : " + e.getMessage());
		}

		try {
			channel.exchangeDelete(exchPerSubOne);
			LOGGER.forceInfo(CLASS_NAME, 
					"closeChannels for appId " + appId + " deleted channel " + exchPerSubOne);
		}
		catch (Throwable e) {
			LOGGER.forceWarn(CLASS_NAME, 
					"closeChannels for appId " + appId + " failed to delete channel " + exchPerSubOne + " : " + e.getMessage());
		}

	}
	
	private void connectToServer() {
		if (connected) {
			LOGGER.forceWarn(CLASS_NAME, "connectToServer called, but we are already connected");
			return;
		}
		
		closeChannelsEtc();
		
		String what = null;
		try {
			what = "create channel"; 
			// The last connection may still be open after a failed setup step or a channel error
			if (connection != null) connection.abort();
			connection = factory.newConnection();
			channel = connection.createChannel();

			what = "set channel basicQos";
			// At most 100 unacknowledged deliveries are sent to this channel at once.
			channel.basicQos(100);
			
			for (String exchange : ffPublishExchanges) {
				what = "declare exchange " + exchange;
				// Durable topic exchanges shared by all processes. Re-declaring them with the same
				// arguments is harmless.
				channel.exchangeDeclare(exchange, "topic", true);
			}
			
			//this exchange is bound to the publish exchanges - messages whose routing key ends in our appId
			//are routed on to Junk, so anything we published is filtered out.
			exchPerSubOne = "exch_1_" + appId;
			
			//this exchange is private to appId and is the alternate exchange of exchPerSubOne, so it only gets
			//what was not published by this appId. (We also bind _subscribe routing keys from it to our queue.)
			exchPerSubTwo = "exch_2_" + appId;
			what = "declare exchange " + exchPerSubTwo;
			// Declared before exchPerSubOne, which names it as its alternate exchange. Only
			// messages that exchPerSubOne could not route to Junk (everyone else's) reach it.
			channel.exchangeDeclare(exchPerSubTwo, "topic", false, false, null);
			
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("alternate-exchange", exchPerSubTwo);
			what = "declare exchange " + exchPerSubOne;
			channel.exchangeDeclare(exchPerSubOne, "topic", false, false, args);
			
			what = "declare queue";
			
			// A server-named queue, which the RabbitMQ client declares exclusive, auto-delete and
			// non-durable, so it only lives as long as this connection.
			subscriberQueueName = channel.queueDeclare().getQueue();
			FFConsumer consumer = new FFConsumer();
			//autoAck is true - have to do something about that.
			what = "begin consuming";
			channel.basicConsume(subscriberQueueName, true, consumer);
			
			// Must be set before re-subscribing, because _subscribe returns without binding
			// anything while not connected.
			connected = true;
			
			// re-subscribe to all topics
			synchronized (topicToCallbacksMap) {
				for (Map.Entry<String, List<Callback>> topicCallbackEntry : topicToCallbacksMap.entrySet()) {
					if (topicCallbackEntry.getValue().size() > 0) {
						LOGGER.forceInfo(CLASS_NAME, "Connect: re-subscribing to " + topicCallbackEntry.getKey());
						_subscribe(topicCallbackEntry.getKey());
					}
				}
			}
			
			synchronized (topicToCallbacksMap) {
				//inform all subscribers that we have connected
				for (List<Callback> callbackList : topicToCallbacksMap.values()) {
					for (Callback callback : callbackList) {
						callback.handleConnect();
					}
				}
			}
		}
		catch (Throwable t) {
			LOGGER.error(CLASS_NAME, "Failed to " + what + " : " + t.toString(), false);
			connected = false;
		}
	}

	class FFConsumer implements Consumer {
		public void handleConsumeOk(String consumerTag) {
			LOGGER.info(CLASS_NAME, "handleConsumeOk(" + consumerTag + ")");
		}

		public void handleCancelOk(String consumerTag) {
			LOGGER.info(CLASS_NAME, "handleCancelOk(" + consumerTag + ")");
		}

		public void handleCancel(String consumerTag) throws IOException {
			LOGGER.info(CLASS_NAME, "handleCancel(" + consumerTag + ")");
		}

		public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
			LOGGER.forceInfo(CLASS_NAME, "handleShutdownSignal(" + consumerTag + ", " + sig + ")");
			// Marks the connection lost, tells every callback, then starts the retry loop. The
			// loop is not started again if one is already running.
			connected = false;
			notifyAllDisconnect();
			runReconnectThread();
		}

		public void handleRecoverOk(String consumerTag) {
			LOGGER.info(CLASS_NAME, "handleRecoverOk(" + consumerTag + ")");
		}

		public void handleDelivery(String consumerTag, Envelope envelope,
				AMQP.BasicProperties properties, byte[] body) throws IOException {

			String topic = envelope.getExchange() + '.' + envelope.getRoutingKey();
			//the publisher's appId is the last part of the topic so strip that off
			String realTopic = topic.substring(0, topic.lastIndexOf('.'));
			
			if (LOGGER.isTrace()) LOGGER.trace(
					CLASS_NAME, 
					"received " + body.length + " bytes on [" + realTopic + "] contentType [" + properties.getContentType() + "]");
			

			//Build a list of callbacks that match this topic.
			List<Callback> callbackList = getDeliveryList(realTopic);
			
			for (Callback callback : callbackList) {
				callback.handleMessage(realTopic, properties.getContentType(), body);
			}
		}
	}
	
	private void notifyAllDisconnect() {
		// Iterating a synchronizedMap's views requires holding the map's own lock.
		synchronized (topicToCallbacksMap) {
			// inform all subscribers that we have disconnected.
			// No big deal if there are no subscribers yet - list is empty
			for (List<Callback> callbackList : topicToCallbacksMap.values()) {
				for (Callback callback : callbackList) {
					callback.handleDisconnect();
				}
			}
		}		
	}
	
	public void publish(String topic, String contentType, byte[] message)
			throws ServiceException {
		
		noNulls("Topic", topic);
		noNulls("Message", message);
		
		//error log topics are only published when the config allows it
    	if (topic.startsWith("apps.errors.") && !config.isPublishLogErrors()) return;
	
		String exchangeName = getAndValidateExchangeName(topic);
		String routingKey = getAndValidateRoutingKey(topic);
		//at the moment, this must be null OR be one of the known content types
		if (contentType != null) {
			if (MimeTypes.knownContentType(contentType) == false)
				throw new ServiceException("Invalid contentType [" + contentType + "]");
		}
		
		if (LOGGER.isTrace()) LOGGER.trace(
				CLASS_NAME, 
				"publishing " + message.length + " bytes to [" + topic + "] contentType [" + contentType + "]");
		
		//appId is used as routing in private exchange so that we don't receive our own published messages.
		AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
				.contentType(contentType)
				.deliveryMode(1) //1 - non-persistent (default) 2 - persistent
				.build();
		// Example: topic "apps.errors.foo" goes to exchange "apps" with routing key
		// "errors.foo.<appId>". The extra segment is what the "routingKey.*" bindings match and
		// what diverts our own messages to Junk.
		String publishTopic = routingKey + "." + appId;
		
		if (LOGGER.isTrace()) LOGGER.trace(CLASS_NAME, "Publishing " + message.length + " bytes to " + publishTopic);
		
		try {
			channel.basicPublish(exchangeName, publishTopic, props, message);
		}
		catch (Throwable t) {
			throw new ServiceException("Failed to publish to " + topic + " : " + t.toString());
		}
	}

	public synchronized void subscribe(String topic, Callback callback) throws ServiceException {
		getAndValidateExchangeName(topic);
		getAndValidateRoutingKey(topic);
		
		List<Callback> callbackList = getCallbackList(topic);
		if (callbackList.contains(callback)) {
			//only add once
			throw new ServiceException("Already subscribed to " + topic + " with callback " + callback);
		}
		
		// RabbitMQ bindings exist once per topic, so only the first callback for a topic creates
		// them. If we are disconnected, _subscribe does nothing and connectToServer binds the
		// topic later.
		boolean firstSubscription = (callbackList.size() == 0);
		
		callbackList.add(callback);

		//if this is first subscription for this topic/callback, subscribe to RabbitMQ - 
		//DO NOT call _subscribe on reconnect - connectToServer will have already done that for all subscriptions
		if (firstSubscription) {
			_subscribe(topic);			
		}
		//inform new subscribers if we are connected or not
		if (this.connected) {
			callback.handleConnect();
		}
		else {
			callback.handleDisconnect();
		}		
	}
	
	private void _subscribe(String topic) throws ServiceException {
		String exchangeName = getExchangeName(topic);
		String routingKey = getRoutingKey(topic);
		
		if (!connected) {
			LOGGER.forceInfo(CLASS_NAME, "Not processing (not connected) _subscribe to " + exchangeName + " for " + routingKey);
			return;
		}
		LOGGER.forceInfo(CLASS_NAME, "Processing _subscribe to " + exchangeName + " for " + routingKey);
		
		try {
			// The key has one extra segment for the publisher's appId, so subscribing to
			// "fabric.x" binds "x.*".
			String topicAll = routingKey + ".*";
			String topicThisPublisher = routingKey + "." + appId;
			
			LOGGER.forceInfo(CLASS_NAME, "Binding exchange " + exchPerSubOne + " to " + exchangeName + " for " + topicAll);
			channel.exchangeBind(exchPerSubOne, exchangeName, topicAll);

			LOGGER.forceInfo(CLASS_NAME, "Binding exchange " + EXCHANGE_NAME_JUNK + " to " + exchPerSubOne + " for " + topicThisPublisher);
			// Binding Junk here takes priority over the alternate exchange, so messages carrying
			// our own appId never reach exchPerSubTwo or our queue.
			channel.exchangeBind(EXCHANGE_NAME_JUNK, exchPerSubOne, topicThisPublisher);
			
			LOGGER.forceInfo(CLASS_NAME, "Binding queue " + subscriberQueueName + " to " + exchPerSubTwo + " for " + topicAll);
			channel.queueBind(subscriberQueueName, exchPerSubTwo, topicAll);
		}
		catch (Throwable t) {
			//we don't throw here because re-subscription occurs during reconnect
			//so we don't know who (if anyone) is listening for exception
			LOGGER.forceWarn(CLASS_NAME, "Failed to subscribe to exchange [" + exchangeName + 
				"] routingKey [" + routingKey + "] : " + t.toString());
		}
	}
	
	public synchronized void unSubscribe(String topic, Callback callback) throws ServiceException {
		String exchangeName = getAndValidateExchangeName(topic);
		String routingKey = getAndValidateRoutingKey(topic);
		
		List<Callback> callbackList = getCallbackList(topic);
		if (!callbackList.contains(callback)) {
			throw new ServiceException("Cannot unSubscribe - not already subscribed to " + topic + " with callback " + callback);
		}
		callbackList.remove(callback);

		//only if we are last subscriber do we unsubscribe
		if (callbackList.size() == 0) {
			_unSubscribe(exchangeName, routingKey);
		}
		else {
			LOGGER.forceInfo(
				CLASS_NAME, 
				"unSubscribe called for topic [" + topic + "] callback [" + callback + "] - but still have " + 
						callbackList.size() + " other active subscriptions to this topic");
		}
	}
	
	private void _unSubscribe(String exchangeName, String routingKey) {
		LOGGER.forceInfo(CLASS_NAME, "_unSubscribe " + exchangeName + " " + routingKey + " : no remaining active subscriptions, process is un-subscribing");
		try {
			channel.exchangeUnbind(exchPerSubOne, exchangeName, routingKey + ".*");
			channel.exchangeUnbind(EXCHANGE_NAME_JUNK, exchPerSubOne, routingKey + "." + appId);

			channel.queueUnbind(subscriberQueueName, exchPerSubTwo, routingKey + ".*");
		}
		catch (Throwable t) {
			LOGGER.forceWarn(CLASS_NAME, "Failed to unSubscribe from exchange [" + exchangeName + 
					"] routingKey [" + routingKey + "] : " + t.toString());
		}
	}

	private void noNulls(String paramName, Object param) throws ServiceException {
		if (param == null)
			throw new ServiceException(paramName + " may not be null");
	}
	
	private synchronized List<Callback> getCallbackList(String topic) {
		List<Callback> callbackList = topicToCallbacksMap.get(topic);
		if (callbackList == null) {
			callbackList = new ArrayList<Callback>();
			topicToCallbacksMap.put(topic, callbackList);
		}
		return callbackList;
	}
	
	//topic in this case has zero wildcards e.g. fabric.Thingy.kjhkkjsahk.create.1234 etc
	//so all we do here is see which registered topics match that
	private synchronized List<Callback> getDeliveryList(String topic) {
		List<Callback> callbackList = new ArrayList<Callback>();
		for (String subscribedTopic : topicToCallbacksMap.keySet()) {
			if (match(subscribedTopic, topic)) {
				callbackList.addAll(topicToCallbacksMap.get(subscribedTopic));
			}
		}
		return callbackList;		
	}
	
	/**
	 * Self-test for match. It prints only the cases that come out wrong.
	 */
	public static void main(String[] args) {
		String topic = "a.b.c.d.e";
		String[] yes =  {"a.b.c.d.e", "a.b.#", "a.*.#",
				"a.#.*",
				"a.*.*.*.*",
				"#",
				"a.b.#"
				};
				
		String[] no = {"a.b.c.d","a.b.c.d.e.f",
				"a.*",
				"*.*.*.*.e.f",
				"b.#",
				"a.b.d.#",
				"a#",
				"a.b#",
				"a.b.c.d#"
				};
		
		for (String s : yes) {
			if (!match(s, topic)) {
				System.out.println("ERROR : " + s + " does not match " + topic);
			}
		}
		for (String s : no) {
			if (match(s, topic)) {
				System.out.println("ERROR : " + s + " matches " + topic);
			}
		}		
	}

	/**
	 * Topic patterns use '*' for exactly one segment and '#' for everything from its position on.
	 * A '#' only counts if it is reached before a mismatch and while both topics still have
	 * segments, so "a.b.c.d.e.#" does not match "a.b.c.d.e". Otherwise the segment counts must be
	 * equal.
	 */
	private static boolean match(String subscribedTopic, String topic) {
		if (subscribedTopic.equals(topic)) return true;//exact match or empty topic!
		
		String[] subscribedSplit = subscribedTopic.split("\\.");
		String[] split = topic.split("\\.");

		boolean matched = true;
		for (int i = 0; i < subscribedSplit.length && i < split.length; i++) {
			if (subscribedSplit[i].equals("#")) return true;
			
			if (!subscribedSplit[i].equals("*")) {
				if (!subscribedSplit[i].equals(split[i])) {
					matched = false;
					break;
				}
			}
		}

		return matched && (subscribedSplit.length == split.length);
	}
	
	private String getAndValidateRoutingKey(String topic) throws ServiceException {
		String routingKey = getRoutingKey(topic);
		// Catches topics like "fabric." that have an exchange but nothing after the dot.
		if (routingKey.length() == 0) {
			throw new ServiceException("Invalid topic [" + topic + "]");
		}
		return routingKey;
	}
	
	private String getAndValidateExchangeName(String topic) throws ServiceException {
		String exchangeName = getExchangeName(topic);
		// Only "fabric", "apps" and "Junk" are declared on connect, so any other exchange name is
		// refused.
		if (ffPublishExchanges.contains(exchangeName) == false) {
			throw new ServiceException("Invalid topic [" + topic + "]");
		}
		return exchangeName;
	}
	
	private String getRoutingKey(String topic) throws ServiceException {
		int dotIndex = topic.indexOf('.');
		// Rejects topics with no '.' or a leading '.', because there would be no exchange name.
		if (dotIndex < 1) {
			throw new ServiceException("Invalid topic [" + topic + "]");
		}
		return topic.substring(dotIndex + 1, topic.length());
	}
	
	private String getExchangeName(String topic) throws ServiceException {
		int dotIndex = topic.indexOf('.');
		if (dotIndex < 1) {
			throw new ServiceException("Invalid topic [" + topic + "]");
		}
		return topic.substring(0, dotIndex);
	}
}
