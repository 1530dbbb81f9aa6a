/* Stand-in for the WireGuard tunnel library, which no registry here serves: the members that
 * VpnController calls, and no more. */
package com.wireguard.android.backend;

public interface Tunnel {

    enum State { DOWN, UP }

    String getName();

    void onStateChange(State newState);
}
