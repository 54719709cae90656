// Stand-in for the Diffusion client's session: one TCP connection to the stand-in server.
package com.pushtechnology.diffusion.client.session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Session {

	private final String host;
	private final int port;
	private Socket socket;
	private BufferedReader in;
	private PrintWriter out;

	public Session(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/** A feature is a class with a constructor that takes the session it sends its requests through. */
	public <T> T feature(Class<T> type) {
		try {
			return type.getConstructor(Session.class).newInstance(this);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("No feature " + type.getName(), e);
		}
	}

	public void start() throws IOException {
		socket = new Socket(host, port);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
	}

	public void close() {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			// closed already
		}
	}

	/** Sends one request line and returns the server's reply line. */
	public synchronized String request(String line) throws IOException {
		if (out == null) throw new IOException("Session not started");
		out.println(line);
		String reply = in.readLine();
		if (reply == null) throw new IOException("Connection closed by the server");
		return reply;
	}
}
