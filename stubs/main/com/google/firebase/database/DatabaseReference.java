/*
 * Part of a small working replacement for the Firebase Realtime Database, not the real library:
 * a path into the JSON tree that FirebaseDatabase names.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class DatabaseReference {
	private final String[] path;

	DatabaseReference(String[] path) {
		this.path = path;
	}

	public DatabaseReference child(String pathString) {
		String[] childPath = Arrays.copyOf(path, path.length + 1);
		childPath[path.length] = pathString;
		return new DatabaseReference(childPath);
	}

	/**
	 * Reads the tree now and answers once on the main thread, after this call has returned:
	 * onDataChange with the node at this path (null value when it is absent), or onCancelled when
	 * the tree cannot be read.
	 */
	public void addListenerForSingleValueEvent(final ValueEventListener listener) {
		Handler handler = new Handler(Looper.getMainLooper());
		String file = System.getProperty("firebase.database.file", "stubs/firebase-database.json");
		try {
			Object node = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
			for (String key : path) {
				node = (node instanceof JSONObject) ? ((JSONObject) node).opt(key) : null;
			}
			final DataSnapshot snapshot = new DataSnapshot(node);
			handler.post(new Runnable() {
				public void run() {
					listener.onDataChange(snapshot);
				}
			});
		} catch (IOException | JSONException e) {
			final DatabaseError error = new DatabaseError();
			handler.post(new Runnable() {
				public void run() {
					listener.onCancelled(error);
				}
			});
		}
	}
}
