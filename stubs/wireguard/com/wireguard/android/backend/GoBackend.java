/* Stand-in for the WireGuard tunnel library's backend. There is no real tunnel here: it asks for
 * Android's VPN consent as the real one does, keeps each tunnel's state and config, and reports
 * the config's peers with no traffic. */
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

import java.util.HashMap;
import java.util.Map;

public final class GoBackend {

    /** prepare(Context) is android.net.VpnService's own: null once the user has consented. */
    public static class VpnService extends android.net.VpnService {}

    private final Context context;
    private final Map<String, Config> up = new HashMap<>();

    public GoBackend(Context context) {
        this.context = context;
    }

    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return up.containsKey(tunnel.getName()) ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config)
            throws Exception {
        if (state == Tunnel.State.UP) {
            if (config == null) throw new IllegalArgumentException("No config for " + tunnel.getName());
            if (VpnService.prepare(context) != null) throw new SecurityException("VPN permission not granted");
            up.put(tunnel.getName(), config);
        } else {
            up.remove(tunnel.getName());
        }
        tunnel.onStateChange(state);
        return state;
    }

    public synchronized Statistics getStatistics(Tunnel tunnel) {
        Config config = up.get(tunnel.getName());
        return new Statistics(config == null ? new com.wireguard.crypto.Key[0] : config.peerKeys());
    }
}
