package com.pelnetro.smartaccesssdk.storage;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

/**
 * DAO to access database
 */
@Dao
public interface BleAccessDao {

    /**
     * Find all items created by user
     *
     * @param sub user ID
     * @return all access information items
     */
    @Query("SELECT * FROM spintly_ble_access_data WHERE sub = :sub ORDER BY access_device_time")
    List<SpintlyBleAccessData> findBySub(String sub);

    /**
     * Delete all items with IDs provided as input
     *
     * @param ids list of access information item IDs
     */
    @Query("DELETE FROM spintly_ble_access_data WHERE id IN (:ids)")
    void deleteByIds(long... ids);

    /**
     * Save items
     *
     * @param items access data items
     */
    @Insert(entity = SpintlyBleAccessData.class)
    long[] insert(SpintlyBleAccessData... items);

    /**
     * Delete items
     *
     * @param items access data items
     */
    @Delete(entity = SpintlyBleAccessData.class)
    void delete(SpintlyBleAccessData... items);
}
