// The replacement for the bookmaker's backend, for this project's runs and tests: one node of a
// line or live tree (Line, SType, Topic, SEvent, Block, Score, Group, Outcome) in the JSON shape the
// app's models read, and the diff between two versions of a tree.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Node {
    final String ttl;
    final long id;
    final String nid;
    /** Scalar fields (Title, Team1, Value, ...) in the order they are written. */
    final Map<String, Object> props = new LinkedHashMap<>();
    final List<Node> kids = new ArrayList<>();
    Node parent;
    /** For an event: its start, in epoch milliseconds (not written to the JSON). */
    long start;

    Node(String ttl, long id) {
        this.ttl = ttl;
        this.id = id;
        this.nid = String.valueOf(id);
    }

    Node put(String key, Object value) {
        props.put(key, value);
        return this;
    }

    Node add(Node kid) {
        kid.parent = this;
        kids.add(kid);
        return this;
    }

    String str(String key) {
        final Object value = props.get(key);
        return value == null ? null : value.toString();
    }

    /** The nearest node of the given ttl on the way to the root, this one included. */
    Node up(String aTtl) {
        Node node = this;
        while (node != null && !node.ttl.equals(aTtl)) {
            node = node.parent;
        }
        return node;
    }

    /** The node with its scalar fields only. */
    JSONObject header() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("ttl", ttl);
        json.put("nid", nid);
        json.put("Id", id);
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    /** The whole subtree, children nested in "nsub" arrays. */
    JSONObject full() throws JSONException {
        final JSONObject json = header();
        if (!kids.isEmpty()) {
            final JSONArray nsub = new JSONArray();
            for (Node kid : kids) {
                nsub.put(kid.full());
            }
            json.put("nsub", nsub);
        }
        return json;
    }

    /**
     * The diff from an older version of this node to this one, as the models' updateWithJSON read
     * it: changed fields, and nsub {deleted:[nid], created:[node]}. Entries go to the list in
     * tree order; the root's own children changes are returned as its nsub object.
     */
    static JSONObject diff(Node older, Node newer, JSONArray updates, boolean isRoot) throws JSONException {
        final JSONObject entry = new JSONObject();
        boolean changed = false;
        for (Map.Entry<String, Object> prop : newer.props.entrySet()) {
            final Object before = older.props.get(prop.getKey());
            if (before == null || !before.toString().equals(String.valueOf(prop.getValue()))) {
                entry.put(prop.getKey(), prop.getValue());
                changed = true;
            }
        }
        final Map<String, Node> olderKids = new LinkedHashMap<>();
        for (Node kid : older.kids) {
            olderKids.put(kid.nid, kid);
        }
        final JSONArray created = new JSONArray();
        final List<Node[]> kept = new ArrayList<>();
        for (Node kid : newer.kids) {
            final Node before = olderKids.remove(kid.nid);
            if (before == null) {
                created.put(kid.full());
            } else {
                kept.add(new Node[]{before, kid});
            }
        }
        final JSONArray deleted = new JSONArray();
        for (String nid : olderKids.keySet()) {
            deleted.put(nid);
        }
        JSONObject nsub = null;
        if (created.length() > 0 || deleted.length() > 0) {
            nsub = new JSONObject();
            if (deleted.length() > 0) {
                nsub.put("deleted", deleted);
            }
            if (created.length() > 0) {
                nsub.put("created", created);
            }
        }
        if (!isRoot && (changed || nsub != null)) {
            entry.put("nid", newer.nid);
            // Type and Topic reset their priority (and a topic its url) when an update omits it.
            for (String sticky : new String[]{"SportLinePriority", "TopicLinePriority", "url"}) {
                if (newer.props.containsKey(sticky)) {
                    entry.put(sticky, newer.props.get(sticky));
                }
            }
            if (nsub != null) {
                entry.put("nsub", nsub);
            }
            updates.put(entry);
        }
        for (Node[] pair : kept) {
            diff(pair[0], pair[1], updates, false);
        }
        return nsub;
    }
}
