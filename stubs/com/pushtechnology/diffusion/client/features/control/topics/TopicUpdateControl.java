// Stand-in for the Diffusion client's topic update feature: registers update sources and updates
// topics on the stand-in server.
package com.pushtechnology.diffusion.client.features.control.topics;

import com.pushtechnology.diffusion.client.callbacks.ErrorReason;
import com.pushtechnology.diffusion.client.session.Session;

import java.io.IOException;
import java.util.Base64;

public class TopicUpdateControl {

	private final Session session;

	public TopicUpdateControl(Session session) {
		this.session = session;
	}

	/** Once the server answers "ACTIVE", the source gets the updater for the path. */
	public void registerUpdateSource(String path, UpdateSource source) {
		try {
			if (session.request("REGISTER " + path).equals("ACTIVE")) source.onActive(path, new Updater(session));
		} catch (IOException e) {
			// the source never becomes active
		}
	}

	public interface UpdateSource {
		void onActive(String topicPath, Updater updater);

		class Default implements UpdateSource {
			@Override
			public void onActive(String topicPath, Updater updater) {
			}
		}
	}

	public static class Updater {

		private final Session session;

		Updater(Session session) {
			this.session = session;
		}

		/** Answers "OK", or "ERROR" and the reason. */
		public void update(String path, byte[] content, UpdateCallback callback) {
			String reply;
			try {
				reply = session.request("UPDATE " + path + " " + Base64.getEncoder().encodeToString(content));
			} catch (IOException e) {
				reply = "ERROR " + e;
			}
			if (reply.equals("OK")) callback.onSuccess();
			else callback.onError(new ErrorReason(reply.substring("ERROR ".length())));
		}

		public interface UpdateCallback {
			void onSuccess();

			void onError(ErrorReason reason);
		}
	}
}
