// Stand-in for the Play services sign-in client: connect() reports connected on the main thread; no account or server.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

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

		private ConnectionCallbacks callbacks;

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			this.callbacks = callbacks;
			return this;
		}

		/** Connecting never fails here, so the listener is never called. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		/** Adds an API token from Games. */
		public Builder addApi(String api) {
			return this;
		}

		/** Adds a scope token from Games. */
		public Builder addScope(String scope) {
			return this;
		}

		public Builder setViewForPopups(View view) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(callbacks);
		}
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ConnectionCallbacks callbacks;
	private boolean connected = false;

	private GoogleApiClient(ConnectionCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public void connect() {
		if (connected) {
			return;
		}
		// The client counts as connected at once, before onConnected runs, unlike Play services,
		// where isConnected stays false until connecting completes.
		connected = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (connected && callbacks != null) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
