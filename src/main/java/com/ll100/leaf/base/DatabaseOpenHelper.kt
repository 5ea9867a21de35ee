/*
 * Creates the bus_objects table at schema version 1 and, on any version change, drops and
 * recreates it, so every stored object is lost on upgrade.
 */
package com.ll100.leaf.base

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper

/**
 * The SQLite file behind Database: one table of serialised objects keyed by bucket, layer and name.
 */
class DatabaseOpenHelper(context: Context) : ManagedSQLiteOpenHelper(context, "leaf_bus.db", null, 1) {
  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE IF NOT EXISTS bus_objects (bucket TEXT NOT NULL, layer TEXT, name TEXT NOT NULL, blob BLOB)")
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    db.execSQL("DROP TABLE IF EXISTS bus_objects")
    onCreate(db)
  }
}
