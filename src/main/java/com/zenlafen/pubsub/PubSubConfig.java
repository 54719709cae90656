/*
 * Plain holder of the settings an IPubSub connection reads: process name, credentials, host, port
 * and whether error topics may be published. The five-argument constructor fills everything except
 * the error flag, which stays false until setPublishLogErrors is called. The no-argument
 * constructor leaves the strings null and the port 0, and processName has no setter, so it can
 * only come from the constructor.
 */
package com.zenlafen.pubsub;

/** Where and as whom an IPubSub connects. A port of -1 means the client's default port. */
public class PubSubConfig {

	private String processName;
	private String userName;
	private String password;
	private String host;
	/**
	 * Stored as given; no range check is made here.
	 */
	private int port;
	// "apps.errors.*" topics are published only when this is set
	private boolean publishLogErrors = false;

	public PubSubConfig() {
	}

	public PubSubConfig(String processName, String userName, String password, String host, int port) {
		this.processName = processName;
		this.userName = userName;
		this.password = password;
		this.host = host;
		this.port = port;
	}

	public String getProcessName() {
		return processName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isPublishLogErrors() {
		return publishLogErrors;
	}

	public void setPublishLogErrors(boolean publishLogErrors) {
		this.publishLogErrors = publishLogErrors;
	}
}
