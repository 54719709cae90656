package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;

/**
 * A publish/subscribe connection. Topics are dot-separated names; a subscription's topic may hold
 * the wildcards '*' (one segment) and '#' (the rest).
 */
public interface IPubSub {

	/** Takes the implementation's own config object, connects, and returns this. */
	IPubSub initialize(Object config) throws ServiceException;

	boolean isConnected();

	void publish(String topic, String contentType, byte[] message) throws ServiceException;

	void subscribe(String topic, Callback callback) throws ServiceException;

	void unSubscribe(String topic, Callback callback) throws ServiceException;

	String getProcessName();

	/** What a subscriber is told: each message on a matching topic, and each loss and regain of the connection. */
	interface Callback {
		void handleMessage(String topic, String contentType, byte[] message);

		void handleDisconnect();

		void handleConnect();
	}
}
