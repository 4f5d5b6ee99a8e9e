package com.obvaria.v2;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface TransactionDao {
    /**
     * Replaces the stored row with the same id, so an edit or a tombstone overwrites the entry.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) void insert(TransactionEntity transaction);
    /**
     * Every row, deleted ones included, since tombstones must survive backups and merges.
     */
    @Query("SELECT * FROM transactions") List<TransactionEntity> getAllForBackup();
}
