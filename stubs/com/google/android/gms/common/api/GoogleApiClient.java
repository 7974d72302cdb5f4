/*
 * Stand-in for Google Play services (not served here, and its sign-in server can't be reached):
 * connect() connects at once and tells the connection callbacks.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final ConnectionCallbacks mCallbacks;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			mCallbacks = callbacks;
		}

		public Builder addApi(String api) {
			return this;
		}

		public Builder addScope(String scope) {
			return this;
		}

		public Builder setGravityForPopups(int gravity) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mCallbacks);
		}
	}

	private final ConnectionCallbacks mCallbacks;
	private boolean mConnected = false;

	private GoogleApiClient(ConnectionCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	public void connect() {
		mConnected = true;
		// Calls onConnected synchronously, inside connect, with a null hint. In Play services,
		// connect returns at once and the callback comes later.
		mCallbacks.onConnected(null);
	}

	public boolean isConnected() {
		return mConnected;
	}
}
