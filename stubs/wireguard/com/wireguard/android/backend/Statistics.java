/* Stand-in for the WireGuard tunnel library's statistics: the peers of the running config, with
 * no traffic and no handshake, since there is no real tunnel. */
package com.wireguard.android.backend;

import com.wireguard.crypto.Key;

public final class Statistics {

    public static final class PeerStats {
        public long latestHandshakeEpochMillis() { return 0; }
    }

    private final Key[] peers;

    Statistics(Key[] peers) {
        this.peers = peers;
    }

    public long totalRx() { return 0; }

    public long totalTx() { return 0; }

    public Key[] peers() { return peers.clone(); }

    public PeerStats peer(Key key) {
        for (Key k : peers) if (k.equals(key)) return new PeerStats();
        return null;
    }
}
