// Stand-in for the Diffusion client's topic types.
package com.pushtechnology.diffusion.client.topics.details;

public enum TopicType { SINGLE_VALUE }
