// Stand-in for the Diffusion client's reason for a failed request.
package com.pushtechnology.diffusion.client.callbacks;

public class ErrorReason {

	private final String description;

	public ErrorReason(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}
}
