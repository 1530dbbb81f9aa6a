/*
 * Drives a single WireGuard tunnel through wireguard-android's GoBackend, with this object serving
 * as the Tunnel the backend identifies by name. Callers should launch prepare's intent whenever it
 * is non-null before calling up, which parses a wg-quick config and sets the tunnel UP, while down
 * sets it DOWN. state and stats read from the backend and turn any failure into DOWN or zero
 * values rather than throwing.
 */
package net.velrofen.app;

import android.content.Context;
import android.content.Intent;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.crypto.Key;

import java.io.BufferedReader;
import java.io.StringReader;

/**
 * Thin wrapper around wireguard-android's GoBackend. Uses the tunnel name "dnm-vpn".
 */
public class VpnController implements Tunnel {

    public static final String NAME = "dnm-vpn";

    private final GoBackend backend;
    private final Context context;
    private volatile State last = State.DOWN;

    public VpnController(Context context) {
        // Holding the application context means the controller and its backend do not keep an
        // Activity alive.
        this.context = context.getApplicationContext();
        this.backend = new GoBackend(this.context);
    }

    /** Returns null if already prepared, otherwise an intent that must be launched for VPN consent. */
    public Intent prepare() {
        return GoBackend.VpnService.prepare(context);
    }

    public State state() {
        try {
            // Any backend exception is reported as DOWN, so callers cannot tell an error from a
            // stopped tunnel.
            return backend.getState(this);
        } catch (Exception e) {
            return State.DOWN;
        }
    }

    /** Bring the tunnel up with a wg-quick text config. */
    public void up(String wgQuickConf) throws Exception {
        // Parse errors and setState failures, such as missing VPN consent, propagate to the
        // caller.
        Config config = Config.parse(new BufferedReader(new StringReader(wgQuickConf)));
        backend.setState(this, State.UP, config);
    }

    public void down() throws Exception {
        backend.setState(this, State.DOWN, null);
    }

    public static class Stats {
        public State state = State.DOWN;
        public long handshake; // epoch millis, 0 if never
        public long rx, tx;    // total bytes
    }

    /**
     * Fields start at DOWN and zero, and values set before an exception are kept. rx and tx are
     * tunnel totals, while handshake comes only from the first peer listed.
     */
    public Stats stats() {
        Stats s = new Stats();
        try {
            s.state = backend.getState(this);
            Statistics st = backend.getStatistics(this);
            if (st != null) {
                s.rx = st.totalRx();
                s.tx = st.totalTx();
                Key[] peers = st.peers();
                if (peers.length > 0) {
                    Statistics.PeerStats ps = st.peer(peers[0]);
                    if (ps != null) s.handshake = ps.latestHandshakeEpochMillis();
                }
            }
        } catch (Exception ignored) {
        }
        return s;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void onStateChange(State newState) {
        // The backend reports state changes here; the volatile field makes the latest value
        // visible across threads.
        last = newState;
    }
}
