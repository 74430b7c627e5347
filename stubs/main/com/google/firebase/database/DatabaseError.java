/*
 * Part of a small working replacement for the Firebase Realtime Database, not the real library:
 * why a read was cancelled.
 */
package com.google.firebase.database;

public class DatabaseError {
}
