// Stand-in for Tapjoy's connect listener (ads are not rebuilt).
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
