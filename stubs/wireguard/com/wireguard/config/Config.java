/* Stand-in for the WireGuard tunnel library's config: reads wg-quick text, one [Interface] with a
 * PrivateKey and an Address, and [Peer] sections each with a PublicKey, and refuses anything else. */
package com.wireguard.config;

import com.wireguard.crypto.Key;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Config {

    private final List<Key> peers;

    private Config(List<Key> peers) {
        this.peers = peers;
    }

    public Key[] peerKeys() { return peers.toArray(new Key[0]); }

    /**
     * Every failure here is an unchecked IllegalArgumentException, while the WireGuard library's
     * parse reports a bad config with the checked BadConfigException.
     */
    public static Config parse(BufferedReader reader) throws IOException {
        List<Map<String, String>> interfaces = new ArrayList<>(), peerSections = new ArrayList<>();
        Map<String, String> section = null;
        for (String line; (line = reader.readLine()) != null; ) {
            int hash = line.indexOf('#');
            line = (hash < 0 ? line : line.substring(0, hash)).trim();
            int eq = line.indexOf('=');
            if (line.isEmpty()) continue;
            if (line.equalsIgnoreCase("[Interface]")) interfaces.add(section = new HashMap<>());
            else if (line.equalsIgnoreCase("[Peer]")) peerSections.add(section = new HashMap<>());
            else if (line.startsWith("[")) throw bad("Unknown section " + line);
            else if (section == null) throw bad("Line outside a section: " + line);
            else if (eq <= 0) throw bad("Not a key = value line: " + line);
            else section.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
        }
        if (interfaces.size() != 1) throw bad("A config needs exactly one [Interface]");
        Key.fromBase64(need(interfaces.get(0), "privatekey"));
        need(interfaces.get(0), "address");
        List<Key> peers = new ArrayList<>();
        for (Map<String, String> p : peerSections) {
            peers.add(Key.fromBase64(need(p, "publickey")));
            if (p.containsKey("presharedkey")) Key.fromBase64(p.get("presharedkey"));
        }
        return new Config(peers);
    }

    private static String need(Map<String, String> section, String key) {
        String v = section.get(key);
        if (v == null || v.isEmpty()) throw bad("Missing " + key);
        return v;
    }

    private static IllegalArgumentException bad(String why) {
        return new IllegalArgumentException(why);
    }
}
