// Stand-in for a Diffusion server, for PubSubDiffusion through the client stand-in in
// com.pushtechnology.diffusion.client. It keeps each topic's current value and prints each update.
// Start: java -cp target/classes com.zenlafen.stubs.DiffusionServer <port>
// Protocol, one text line a request and a reply, values in Base64:
//   ADD <path> <value>     -> OK | FAIL EXISTS
//   REGISTER <path>        -> ACTIVE
//   UPDATE <path> <value>  -> OK | ERROR <reason>
package com.zenlafen.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DiffusionServer {

	public final Map<String, byte[]> topics = new ConcurrentHashMap<String, byte[]>();
	private final ServerSocket serverSocket;

	/** Listens on port (0: a free one) and serves each connection on a thread of its own. */
	public DiffusionServer(int port) throws IOException {
		serverSocket = new ServerSocket(port);
		new Thread(this::acceptAll).start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Diffusion stand-in listening on port " + new DiffusionServer(Integer.parseInt(args[0])).getPort());
	}

	private void acceptAll() {
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket)).start();
			}
		} catch (IOException e) {
			System.out.println("Diffusion stand-in stopped accepting : " + e);
		}
	}

	private void serve(Socket socket) {
		try (socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				out.println(answer(line.split(" ", 3)));
			}
		} catch (IOException e) {
			// the client has gone
		}
	}

	private String answer(String[] request) {
		switch (request[0]) {
		case "ADD":
			return topics.putIfAbsent(request[1], Base64.getDecoder().decode(request[2])) == null ? "OK" : "FAIL EXISTS";
		case "REGISTER":
			return "ACTIVE";
		case "UPDATE":
			byte[] value = Base64.getDecoder().decode(request[2]);
			if (topics.replace(request[1], value) == null) return "ERROR no topic " + request[1];
			System.out.println(request[1] + " = " + new String(value, StandardCharsets.UTF_8));
			return "OK";
		default:
			return "ERROR unknown request " + request[0];
		}
	}
}
