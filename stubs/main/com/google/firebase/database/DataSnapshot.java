/*
 * Part of a small working replacement for the Firebase Realtime Database, not the real library:
 * the value of one node of the JSON tree.
 */
package com.google.firebase.database;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataSnapshot {
	private final Object node;

	DataSnapshot(Object node) {
		this.node = node;
	}

	/** An object node comes back as a Map of its children; a leaf as its Boolean, Number or String. */
	public Object getValue() {
		return toValue(node);
	}

	private static Object toValue(Object node) {
		if (node instanceof JSONObject) {
			JSONObject object = (JSONObject) node;
			Map<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, toValue(object.opt(key)));
			}
			return map;
		}
		return (node == JSONObject.NULL) ? null : node;
	}
}
