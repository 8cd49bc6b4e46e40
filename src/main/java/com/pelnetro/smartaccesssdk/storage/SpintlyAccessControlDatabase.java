package com.pelnetro.smartaccesssdk.storage;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Spintly Database Implementation
 */
@Database(entities = {SpintlyBleAccessData.class}, version = 3, exportSchema = false)
public abstract class SpintlyAccessControlDatabase extends RoomDatabase {

    // Lazily built once per process; every caller shares this single Room instance and its
    // connection pool.
    private static volatile SpintlyAccessControlDatabase instance;

    /**
     * Get database instance
     *
     * @param context the application / activity context
     * @return instance to database
     */
    public static SpintlyAccessControlDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (SpintlyAccessControlDatabase.class) {
                if (instance == null) {
                    // The second null check inside the lock stops two threads that both saw null
                    // from building two databases on the same file.
                    instance =
                            Room.databaseBuilder(context, SpintlyAccessControlDatabase.class, "spintly_access_control_database")
                                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                                    .build();
                }
            }
        }

        return instance;
    }

    /**
     * Add columns "ACK RX RSSI" and "ACK TX RSSI" to previous implemetation of DB
     */
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        // Takes a version 1 file to version 2; Room runs this before version 3 so each step must
        // only assume the previous schema.
        @Override
        public void migrate(final SupportSQLiteDatabase database) {
            // Both columns are nullable with no default, so rows written before the upgrade read
            // back with null RSSI values.
            database.execSQL("ALTER TABLE `spintly_ble_access_data` ADD COLUMN `ack_rx_rssi` INTEGER");
            database.execSQL("ALTER TABLE `spintly_ble_access_data` ADD COLUMN `ack_tx_rssi` INTEGER");
        }
    };

    /**
     * Add column "Version" to previous implemetation of DB
     */
    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(final SupportSQLiteDatabase database) {
            // NOT NULL needs a default for existing rows; old rows get 0, which must match the
            // entity's defaultValue or schema validation fails.
            database.execSQL("ALTER TABLE `spintly_ble_access_data` ADD COLUMN `data_version` INTEGER DEFAULT 0 NOT NULL");
        }
    };

    /**
     * BLE access DAO
     *
     * @return DAO
     */
    public abstract BleAccessDao bleAccessDao();
}
