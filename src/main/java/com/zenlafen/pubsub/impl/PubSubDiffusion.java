/*
 * Publishes byte messages to Diffusion topics over a session opened on the configured host and
 * port with the dpt scheme. initialize stores the config and connects, which fetches the topic
 * control and topic update control features used later. Each publish reconnects if needed and has
 * createTopic add a single-value topic for a new path. It then polls topicMap until the
 * asynchronous callbacks have stored an updater for that path and sends the message through it.
 */
package com.zenlafen.pubsub.impl;

import com.zenlafen.core.common.interfaces.IPubSub;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.pubsub.PubSubConfig;
import com.pushtechnology.diffusion.client.Diffusion;
import com.pushtechnology.diffusion.client.callbacks.ErrorReason;
import com.pushtechnology.diffusion.client.features.control.topics.TopicAddFailReason;
import com.pushtechnology.diffusion.client.features.control.topics.TopicControl;
import com.pushtechnology.diffusion.client.features.control.topics.TopicUpdateControl;
import com.pushtechnology.diffusion.client.session.Session;
import com.pushtechnology.diffusion.client.topics.details.TopicType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PubSubDiffusion implements IPubSub {

	private PubSubConfig		config;
	private Session				theSession;
	private TopicControl		tc;
	private TopicUpdateControl	tuc;
	
	/**
	 * Becomes true only after the session starts; while it is false, publish tries to connect
	 * again before sending.
	 */
	private boolean connected = false;
	
	@Override
	public IPubSub initialize(Object aConfig) throws ServiceException {
		
		config = (PubSubConfig) aConfig;
		_connect();
		
		return this;
	}

	/**
	 * On any failure, a session that was already assigned is closed and the cause is rethrown
	 * wrapped in ServiceException.
	 */
	private synchronized void _connect() throws ServiceException {
		
		try {
			theSession = Diffusion.sessions().open("dpt://" + config.getHost() + ":" + config.getPort());
			tc = theSession.feature(TopicControl.class);
			tuc = theSession.feature(TopicUpdateControl.class);
			theSession.start();
			connected = true;
		} catch (Exception e) {
			if (theSession != null) theSession.close();
			throw new ServiceException(e);
		}	
	}
	
	// A null value marks a topic whose update source is still being registered. The client's callback
	// threads fill it in while publish holds this object's lock, so the map has a lock of its own.
	private final Map<String, TopicUpdateControl.Updater> topicMap = Collections.synchronizedMap(new HashMap<String, TopicUpdateControl.Updater>());
	/**
	 * Runs at most once per path: the null placeholder is stored before addTopic, so later calls
	 * return early even while registration is still pending.
	 */
	private synchronized void createTopic(final String liveQueryTopic) { 
		
		if (topicMap.containsKey(liveQueryTopic))
			return;
		
		topicMap.put(liveQueryTopic, null);
		
		LOGGER.forceInfo(this.getClass().getName(), "Adding new topic " + liveQueryTopic + " to topic control");
		// A new topic starts with the content "{}" until the first update replaces it.
		tc.addTopic(liveQueryTopic, tc.newDetails(TopicType.SINGLE_VALUE), Diffusion.content().newContent("{}"), new TopicControl.AddCallback() {

			private void registerUpdateSource(String topic) {
				tuc.registerUpdateSource(topic, new TopicUpdateControl.UpdateSource.Default() {
					@Override
					public void onActive(String topicPath, TopicUpdateControl.Updater updater) {
						LOGGER.forceInfo(this.getClass().getName(), "Registered update source for " + topicPath);
						// Stored under the requested path rather than the reported topicPath, so
						// publish finds it by the same key it passed in.
						topicMap.put(liveQueryTopic, updater);
					}
				});				
			}
			
			@Override
			public void onTopicAdded(String topic) {
				LOGGER.forceInfo(this.getClass().getName(), "Topic " + topic + " added");
				tuc.registerUpdateSource(topic, new TopicUpdateControl.UpdateSource.Default() {
					@Override
					public void onActive(String topicPath, TopicUpdateControl.Updater updater) {
						LOGGER.forceInfo(this.getClass().getName(), "Registered update source for " + topicPath);
						topicMap.put(liveQueryTopic, updater);
					}
				});
			}
			@Override
			public void onTopicAddFailed(String topic, TopicAddFailReason topicAddFailReason) {
				LOGGER.error(this.getClass().getName(), "Topic " + topic + " add FAILED: " + topicAddFailReason.toString());
				registerUpdateSource(topic);
			}
			@Override
			public void onDiscard() {
				LOGGER.forceWarn(this.getClass().getName(), "Discard ... ?");
			}
		});
	}

	@Override
	public boolean isConnected() {
		return this.connected;
	}

	@Override
	public synchronized void publish(final String topic, String contentType, byte[] message) throws ServiceException {
		
		// Lazy reconnect: an initialize that failed, or one never called on this object, is
		// retried here on each publish until a session starts.
		if (!connected)
			_connect();
		
		createTopic(topic);
		
		// Wait up to about five seconds for the update source to become active
		int cnt = 0;
		// An interrupt ends the wait and stays set. The monitor is held for the whole wait,
		// so other publish calls block meanwhile.
		while((topicMap.get(topic) == null) && (cnt++ < 50)) {
			try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
		}
		
		// After 50 polls of 100 ms, about five seconds, a missing updater fails this call. The
		// null placeholder stays in the map, so a later publish does not add the topic again but
		// waits for the same callback.
		if (topicMap.get(topic) == null)
			throw new ServiceException("Topic setup not yet complete");
		
		TopicUpdateControl.Updater updater = topicMap.get(topic);
		// The update runs asynchronously and publish returns before it completes; a failure is
		// only logged by the callback and never reaches the caller.
		updater.update(topic, Diffusion.content().newContent(message), new TopicUpdateControl.Updater.UpdateCallback() {
			@Override
			public void onSuccess() {
				LOGGER.trace(this.getClass().getName(), "published message OK to " + topic);
			}

			@Override
			public void onError(ErrorReason errorReason) {
				LOGGER.error(this.getClass().getName(), "Failed to publish message to " + topic + " : " + errorReason);
			}
		});
	}

	@Override
	public void subscribe(String topic, Callback callback) throws ServiceException {
	}
	
	@Override
	public void unSubscribe(String topic, Callback callback) throws ServiceException {
	}

	@Override
	public String getProcessName() {
		// Needs initialize to have stored a config first.
		return config.getProcessName();
	}

}
