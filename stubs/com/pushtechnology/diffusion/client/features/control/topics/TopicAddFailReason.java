// Stand-in for the Diffusion client's reasons that adding a topic failed.
package com.pushtechnology.diffusion.client.features.control.topics;

public enum TopicAddFailReason { EXISTS }
