/*
 * Declares a Room database with one table keyed by user id, where each row holds a version number
 * and three text columns stored as whole JSON strings. Writes go through Access.apply, which reads
 * the stored row and replaces it unless the stored one is newer. A schema at version 1 reaches
 * version 2 through MIGRATION_1_2.
 */
package ua.belvozo.client;

import androidx.annotation.NonNull;
import androidx.room.Dao;
import androidx.room.Database;
import androidx.room.Entity;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.PrimaryKey;
import androidx.room.Query;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

// Local cache of the account projection. Every field is an opaque JSON blob
// stored whole.

@Database(entities = AccountDatabase.Projection.class, version = 2, exportSchema = true)
public abstract class AccountDatabase extends RoomDatabase {
    /**
     * One row per user; the defaults give the JSON fields valid empty values before they are
     * assigned.
     */
    @Entity(tableName = "account_projection")
    public static class Projection {
        @PrimaryKey
        @NonNull
        public String userId = "";
        public long version;
        @NonNull
        public String trackings = "[]";
        @NonNull
        public String catalog = "{}";
        @NonNull
        public String schedules = "{}";
    }
    @Dao
    public interface Access {
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        void put(@NonNull Projection projection);

        // A stored projection with a newer version wins, so applying a
        // response never moves the cache backwards.
        default boolean apply(@NonNull Projection incoming) {
            Projection current = get(incoming.userId);
            // Only a strictly newer stored version blocks the write: stored 5 with incoming 5 is
            // replaced, while stored 5 with incoming 4 returns false and keeps the row.
            if (current != null && current.version > incoming.version) return false;
            put(incoming);
            return true;
        }

        @Query("SELECT * FROM account_projection WHERE userId=:userId")
        Projection get(@NonNull String userId);

        @Query("DELETE FROM account_projection")
        void clear();
    }
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            // The default '{}' fills the new column in existing rows. It must match the default
            // that the schema check expects, or opening fails validation.
            db.execSQL("ALTER TABLE account_projection ADD COLUMN schedules TEXT NOT NULL DEFAULT '{}'");
        }
    };

    public abstract Access access();
}
