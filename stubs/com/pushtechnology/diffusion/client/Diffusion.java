// Stand-in for the Diffusion client library, written for this project's PubSubDiffusion: it talks
// to the stand-in server com.zenlafen.stubs.DiffusionServer, one text line a request and a reply.
package com.pushtechnology.diffusion.client;

import com.pushtechnology.diffusion.client.session.Session;

import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class Diffusion {

	public static Sessions sessions() {
		return new Sessions();
	}

	public static Contents content() {
		return new Contents();
	}

	public static class Sessions {
		/** url is dpt://host:port; the session connects when it is started. */
		public Session open(String url) {
			URI uri = URI.create(url);
			return new Session(uri.getHost(), uri.getPort());
		}
	}

	/** A topic's content is its bytes. */
	public static class Contents {
		public byte[] newContent(String text) {
			return text.getBytes(StandardCharsets.UTF_8);
		}

		public byte[] newContent(byte[] bytes) {
			return bytes;
		}
	}
}
