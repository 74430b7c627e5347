/*
 * Part of a small working replacement for the Firebase Realtime Database, not the real library.
 */
package com.google.firebase.database;

public interface ValueEventListener {
	void onDataChange(DataSnapshot snapshot);

	void onCancelled(DatabaseError error);
}
