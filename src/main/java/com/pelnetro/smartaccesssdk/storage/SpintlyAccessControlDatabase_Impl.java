/*
 * Supplies the concrete SpintlyAccessControlDatabase by building the SQLite open helper. Its
 * callbacks create the spintly_ble_access_data table for a new file, drop it on a destructive
 * migration and check on each open that the stored table matches the expected layout. The column
 * list in createAllTables, the TableInfo in onValidateSchema and the columns added by the
 * migrations registered in getInstance all have to describe the same table. The class also
 * registers that table with the invalidation tracker, clears it on request and hands out one
 * lazily built BleAccessDaoImpl per database object.
 */
package com.pelnetro.smartaccesssdk.storage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SpintlyAccessControlDatabase_Impl extends SpintlyAccessControlDatabase {
  // volatile so the unsynchronized fast path in bleAccessDao() sees a fully built DAO.
  private volatile BleAccessDao _bleAccessDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 3 must equal the version in the @Database annotation, or the registered
    // migrations would not line up with it.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs only for a fresh database. data_version NOT NULL DEFAULT 0 mirrors the column that
        // MIGRATION_2_3 adds, so new and upgraded files end up with the same layout.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `spintly_ble_access_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sub` TEXT, `device_serial_number` TEXT, `mobile_id` INTEGER NOT NULL, `access_mobile_time` INTEGER NOT NULL, `access_device_time` INTEGER NOT NULL, `custom_parameter` INTEGER NOT NULL, `mobile_access_mode` TEXT, `ack_rx_rssi` INTEGER, `ack_tx_rssi` INTEGER, `data_version` INTEGER NOT NULL DEFAULT 0)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'debb94a39fb0b8f9de6982e529143a9c')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Called for a destructive migration: it drops all stored access records, then notifies
        // each registered callback.
        _db.execSQL("DROP TABLE IF EXISTS `spintly_ble_access_data`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored before the invalidation tracker starts, since the tracker
        // sets up its tracking on this same connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsSpintlyBleAccessData = new HashMap<String, TableInfo.Column>(11);
        // id is the primary key at key position 1. The INTEGER columns bound from Java primitives
        // are NOT NULL, while the text and RSSI columns allow NULL.
        _columnsSpintlyBleAccessData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpintlyBleAccessData.put("sub", new TableInfo.Column("sub", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpintlyBleAccessData.put("device_serial_number", new TableInfo.Column("device_serial_number", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpintlyBleAccessData.put("mobile_id", new TableInfo.Column("mobile_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpintlyBleAccessData.put("access_mobile_time", new TableInfo.Column("access_mobile_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpintlyBleAccessData.put("access_device_time", new TableInfo.Column("access_device_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpintlyBleAccessData.put("custom_parameter", new TableInfo.Column("custom_parameter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpintlyBleAccessData.put("mobile_access_mode", new TableInfo.Column("mobile_access_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpintlyBleAccessData.put("ack_rx_rssi", new TableInfo.Column("ack_rx_rssi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpintlyBleAccessData.put("ack_tx_rssi", new TableInfo.Column("ack_tx_rssi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default "0" must match DEFAULT 0 in both createAllTables and MIGRATION_2_3, or an
        // upgraded file would fail this check.
        _columnsSpintlyBleAccessData.put("data_version", new TableInfo.Column("data_version", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSpintlyBleAccessData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSpintlyBleAccessData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSpintlyBleAccessData = new TableInfo("spintly_ble_access_data", _columnsSpintlyBleAccessData, _foreignKeysSpintlyBleAccessData, _indicesSpintlyBleAccessData);
        final TableInfo _existingSpintlyBleAccessData = TableInfo.read(_db, "spintly_ble_access_data");
        // Any difference in columns, types, nullability, defaults, keys or indices returns a
        // failed result that carries both layouts. Opening the database then fails instead of
        // running with a mismatched table.
        if (! _infoSpintlyBleAccessData.equals(_existingSpintlyBleAccessData)) {
          return new RoomOpenHelper.ValidationResult(false, "spintly_ble_access_data(com.pelnetro.smartaccesssdk.storage.SpintlyBleAccessData).\n"
                  + " Expected:\n" + _infoSpintlyBleAccessData + "\n"
                  + " Found:\n" + _existingSpintlyBleAccessData);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "debb94a39fb0b8f9de6982e529143a9c", "ae15cd93f7ef0d0ea30d8006acff1762");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables or views, so only spintly_ble_access_data is tracked for
    // change notifications.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "spintly_ble_access_data");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because the delete, checkpoint and VACUUM below are all blocking
    // disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Removes rows only. The AUTOINCREMENT counter survives, so ids issued after clearing keep
      // rising from the previous maximum.
      _db.execSQL("DELETE FROM `spintly_ble_access_data`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after the transaction ends so that freed pages are written
      // back and the file can shrink. VACUUM is skipped while a caller's outer transaction is
      // still open, since SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public BleAccessDao bleAccessDao() {
    // Double-checked locking: the common case returns without locking, and the synchronized block
    // guarantees one DAO even when threads race on first use.
    if (_bleAccessDao != null) {
      return _bleAccessDao;
    } else {
      synchronized(this) {
        if(_bleAccessDao == null) {
          _bleAccessDao = new BleAccessDaoImpl(this);
        }
        return _bleAccessDao;
      }
    }
  }
}
