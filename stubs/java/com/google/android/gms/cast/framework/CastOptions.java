// Stand-in for Google Play services' cast framework (play-services-cast-framework), which needs
// Play services and a Chromecast on the network: which receiver app to cast to.
package com.google.android.gms.cast.framework;

public class CastOptions {
	private final String receiverApplicationId;

	private CastOptions(String receiverApplicationId) {
		this.receiverApplicationId = receiverApplicationId;
	}

	public String getReceiverApplicationId() {
		return receiverApplicationId;
	}

	public static class Builder {
		private String receiverApplicationId;

		public Builder setReceiverApplicationId(String receiverApplicationId) {
			this.receiverApplicationId = receiverApplicationId;
			return this;
		}

		public CastOptions build() {
			return new CastOptions(receiverApplicationId);
		}
	}
}
