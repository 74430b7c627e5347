/*
 * A small working replacement for the Firebase Realtime Database, not the real library, which is
 * not served here. Its data tree is a JSON file: "stubs/firebase-database.json" relative to the
 * working directory, or the file named by the system property "firebase.database.file".
 */
package com.google.firebase.database;

public class FirebaseDatabase {
	private static final FirebaseDatabase instance = new FirebaseDatabase();

	public static FirebaseDatabase getInstance() {
		return instance;
	}

	/** The root of the tree. */
	public DatabaseReference getReference() {
		return new DatabaseReference(new String[0]);
	}
}
