/*
 * Implements BleAccessDao with explicit SQLite statements on the shared RoomDatabase. Two
 * statement adapters are built once in the constructor: one binds a SpintlyBleAccessData into an
 * INSERT, the other into a delete by id. findBySub reads cursor rows back into objects through the
 * package-private setters. Every write method opens its own transaction and ends it in finally, so
 * a failure partway through a batch rolls back the whole batch. Each public method first asserts
 * it is not inside a suspending transaction, so these blocking calls fail if made from one.
 */
package com.pelnetro.smartaccesssdk.storage;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BleAccessDaoImpl implements BleAccessDao {
  // Database that the adapters compile their statements against and that opens every transaction
  // here.
  private final RoomDatabase __db;

  // Reused by insert(), which compiles its INSERT once and binds each item in turn.
  private final EntityInsertionAdapter<SpintlyBleAccessData> __insertionAdapterOfSpintlyBleAccessData;

  private final EntityDeletionOrUpdateAdapter<SpintlyBleAccessData> __deletionAdapterOfSpintlyBleAccessData;

  public BleAccessDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSpintlyBleAccessData = new EntityInsertionAdapter<SpintlyBleAccessData>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0, the id of a new unsaved object, into NULL so SQLite
        // assigns the next AUTOINCREMENT id. Any other id is stored as given, and a clash with an
        // existing id aborts the statement.
        return "INSERT OR ABORT INTO `spintly_ble_access_data` (`id`,`sub`,`device_serial_number`,`mobile_id`,`access_mobile_time`,`access_device_time`,`custom_parameter`,`mobile_access_mode`,`ack_rx_rssi`,`ack_tx_rssi`,`data_version`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SpintlyBleAccessData value) {
        // Parameter indexes 1 to 11 follow the column order of the INSERT above, so adding a
        // column means changing both together.
        stmt.bindLong(1, value.getId());
        // Nullable text goes in as SQL NULL rather than being turned into an empty string.
        if (value.getSub() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSub());
        }
        if (value.getDeviceSerialNumber() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDeviceSerialNumber());
        }
        stmt.bindLong(4, value.getMobileId());
        stmt.bindLong(5, value.getAccessMobileTime());
        stmt.bindLong(6, value.getAccessDeviceTime());
        stmt.bindLong(7, value.getCustomParameter());
        if (value.getMobileAccessMode() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getMobileAccessMode());
        }
        // A null RSSI is kept as NULL so findBySub can give back null rather than 0.
        if (value.getAckRxRssi() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getAckRxRssi());
        }
        if (value.getAckTxRssi() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getAckTxRssi());
        }
        stmt.bindLong(11, value.getDataVersion());
      }
    };
    // Only the primary key is bound, so the other fields of an item passed to delete() play no
    // part in matching.
    this.__deletionAdapterOfSpintlyBleAccessData = new EntityDeletionOrUpdateAdapter<SpintlyBleAccessData>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `spintly_ble_access_data` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SpintlyBleAccessData value) {
        stmt.bindLong(1, value.getId());
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM spintly_ble_access_data";
        return _query;
      }
    };
  }

  @Override
  public List<SpintlyBleAccessData> findBySub(final String sub) {
    // Rows come back in ascending access_device_time order.
    final String _sql = "SELECT * FROM spintly_ble_access_data WHERE sub = ? ORDER BY access_device_time";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null sub binds NULL, and sub = NULL is never true in SQL, so the result is then an empty
    // list, not the rows that have no sub.
    if (sub == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sub);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor and the pooled query object must both be released, which the finally block does
    // even if mapping throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once, so a missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSub = CursorUtil.getColumnIndexOrThrow(_cursor, "sub");
      final int _cursorIndexOfDeviceSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "device_serial_number");
      final int _cursorIndexOfMobileId = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_id");
      final int _cursorIndexOfAccessMobileTime = CursorUtil.getColumnIndexOrThrow(_cursor, "access_mobile_time");
      final int _cursorIndexOfAccessDeviceTime = CursorUtil.getColumnIndexOrThrow(_cursor, "access_device_time");
      final int _cursorIndexOfCustomParameter = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_parameter");
      final int _cursorIndexOfMobileAccessMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_access_mode");
      final int _cursorIndexOfAckRxRssi = CursorUtil.getColumnIndexOrThrow(_cursor, "ack_rx_rssi");
      final int _cursorIndexOfAckTxRssi = CursorUtil.getColumnIndexOrThrow(_cursor, "ack_tx_rssi");
      final int _cursorIndexOfDataVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "data_version");
      // getCount() sizes the list to the number of rows up front.
      final List<SpintlyBleAccessData> _result = new ArrayList<SpintlyBleAccessData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SpintlyBleAccessData _item;
        _item = new SpintlyBleAccessData();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpSub;
        _tmpSub = _cursor.getString(_cursorIndexOfSub);
        _item.setSub(_tmpSub);
        final String _tmpDeviceSerialNumber;
        _tmpDeviceSerialNumber = _cursor.getString(_cursorIndexOfDeviceSerialNumber);
        _item.setDeviceSerialNumber(_tmpDeviceSerialNumber);
        final int _tmpMobileId;
        _tmpMobileId = _cursor.getInt(_cursorIndexOfMobileId);
        _item.setMobileId(_tmpMobileId);
        final long _tmpAccessMobileTime;
        _tmpAccessMobileTime = _cursor.getLong(_cursorIndexOfAccessMobileTime);
        _item.setAccessMobileTime(_tmpAccessMobileTime);
        final long _tmpAccessDeviceTime;
        _tmpAccessDeviceTime = _cursor.getLong(_cursorIndexOfAccessDeviceTime);
        _item.setAccessDeviceTime(_tmpAccessDeviceTime);
        final int _tmpCustomParameter;
        _tmpCustomParameter = _cursor.getInt(_cursorIndexOfCustomParameter);
        _item.setCustomParameter(_tmpCustomParameter);
        final String _tmpMobileAccessMode;
        _tmpMobileAccessMode = _cursor.getString(_cursorIndexOfMobileAccessMode);
        _item.setMobileAccessMode(_tmpMobileAccessMode);
        final Integer _tmpAckRxRssi;
        // RSSI columns are checked for NULL first because getInt can read NULL as 0, which could
        // not be told apart from a real reading of 0.
        if (_cursor.isNull(_cursorIndexOfAckRxRssi)) {
          _tmpAckRxRssi = null;
        } else {
          _tmpAckRxRssi = _cursor.getInt(_cursorIndexOfAckRxRssi);
        }
        _item.setAckRxRssi(_tmpAckRxRssi);
        final Integer _tmpAckTxRssi;
        if (_cursor.isNull(_cursorIndexOfAckTxRssi)) {
          _tmpAckTxRssi = null;
        } else {
          _tmpAckTxRssi = _cursor.getInt(_cursorIndexOfAckTxRssi);
        }
        _item.setAckTxRssi(_tmpAckTxRssi);
        final int _tmpDataVersion;
        _tmpDataVersion = _cursor.getInt(_cursorIndexOfDataVersion);
        _item.setDataVersion(_tmpDataVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByIds(final long... ids) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM spintly_ble_access_data WHERE id IN (");
    // One placeholder is built per id. For example, ids {4, 9} give IN (?,?), with 4 bound at
    // index 1 and 9 at index 2. A null array throws here, and an empty array yields IN (), which
    // SQLite accepts and which deletes nothing.
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled before the transaction starts, and the transaction then wraps only
    // its execution.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (long _item : ids) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(final SpintlyBleAccessData... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row ids in the same order as items. For an item whose id was 0 this is the
      // id SQLite generated, which callers can later pass to deleteByIds.
      long[] _result = __insertionAdapterOfSpintlyBleAccessData.insertAndReturnIdsArray(items);
      // Success is marked only after every item is inserted, so an exception on any item leaves
      // none of them saved.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SpintlyBleAccessData... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the delete-by-id statement once per item; an id that matches no row simply deletes
      // nothing.
      __deletionAdapterOfSpintlyBleAccessData.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
