// Stand-in for the Diffusion client's topic control feature: adds topics on the stand-in server.
package com.pushtechnology.diffusion.client.features.control.topics;

import com.pushtechnology.diffusion.client.session.Session;
import com.pushtechnology.diffusion.client.topics.details.TopicType;

import java.io.IOException;
import java.util.Base64;

public class TopicControl {

	private final Session session;

	public TopicControl(Session session) {
		this.session = session;
	}

	/** A topic's details are its type. */
	public TopicType newDetails(TopicType type) {
		return type;
	}

	/** Answers "OK", or "FAIL" and the reason; a request that gets no answer is discarded. */
	public void addTopic(String path, TopicType details, byte[] initialContent, AddCallback callback) {
		String reply;
		try {
			reply = session.request("ADD " + path + " " + Base64.getEncoder().encodeToString(initialContent));
		} catch (IOException e) {
			callback.onDiscard();
			return;
		}
		if (reply.equals("OK")) callback.onTopicAdded(path);
		else callback.onTopicAddFailed(path, TopicAddFailReason.valueOf(reply.substring("FAIL ".length())));
	}

	public interface AddCallback {
		void onTopicAdded(String topicPath);

		void onTopicAddFailed(String topicPath, TopicAddFailReason reason);

		void onDiscard();
	}
}
