/*
 * Supplies the database behind AccountDatabase: an open delegate that creates, drops, checks and
 * prepares migration of the single account_projection table at schema version 2, plus an
 * invalidation tracker on that table and a lazily built DAO. On open, the delegate compares the
 * live table against the expected column layout and rejects the file on any difference.
 */
package ua.belvozo.client;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AccountDatabase_Impl extends AccountDatabase {
  // Volatile so the unlocked first check in access sees a fully built DAO that another thread
  // published.
  private volatile Access _accountDatabase;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Version 2 matches the @Database annotation; the first hash string is the same value written
    // into room_master_table below.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(2, "9b81fe02981d6cc78294a2010be024b3", "75dc6380d0e631650a8b86926340eaa8") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // schedules carries DEFAULT '{}' so freshly created tables match tables upgraded by
        // MIGRATION_1_2, since the schema check compares defaults too.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `account_projection` (`userId` TEXT NOT NULL, `version` INTEGER NOT NULL, `trackings` TEXT NOT NULL, `catalog` TEXT NOT NULL, `schedules` TEXT NOT NULL DEFAULT '{}', PRIMARY KEY(`userId`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9b81fe02981d6cc78294a2010be024b3')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `account_projection`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // The invalidation tracker is set up on every open, so changes to account_projection can
        // reach observers.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Drops Room's full-text-search sync triggers before any migration runs.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        final Map<String, TableInfo.Column> _columnsAccountProjection = new HashMap<String, TableInfo.Column>(5);
        // The arguments are name, type, NOT NULL, primary key position (1 for userId, 0 for the
        // others) and default value. A mismatch in any of them makes the tables unequal.
        _columnsAccountProjection.put("userId", new TableInfo.Column("userId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccountProjection.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccountProjection.put("trackings", new TableInfo.Column("trackings", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccountProjection.put("catalog", new TableInfo.Column("catalog", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccountProjection.put("schedules", new TableInfo.Column("schedules", "TEXT", true, 0, "'{}'", TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysAccountProjection = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesAccountProjection = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAccountProjection = new TableInfo("account_projection", _columnsAccountProjection, _foreignKeysAccountProjection, _indicesAccountProjection);
        // Reads the table as it actually exists in the opened file, column defaults included.
        final TableInfo _existingAccountProjection = TableInfo.read(connection, "account_projection");
        if (!_infoAccountProjection.equals(_existingAccountProjection)) {
          // A failed result carries both layouts, so the message shows which column differs.
          return new RoomOpenDelegate.ValidationResult(false, "account_projection(ua.belvozo.client.AccountDatabase.Projection).\n"
                  + " Expected:\n" + _infoAccountProjection + "\n"
                  + " Found:\n" + _existingAccountProjection);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    // Only account_projection is observed; there are no views or shadow tables to map.
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "account_projection");
  }

  @Override
  public void clearAllTables() {
    // The false argument says the schema has no foreign keys, so none need suspending while the
    // table is cleared.
    super.performClear(false, "account_projection");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(Access.class, AccountDatabase_Access_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // There are no auto-migration specs or auto-migrations, so upgrades come only from supplied
    // migrations such as MIGRATION_1_2.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public Access access() {
    // The fast path skips the lock once the DAO exists. The second check inside synchronized stops
    // two threads from each building one.
    if (_accountDatabase != null) {
      return _accountDatabase;
    } else {
      synchronized(this) {
        if(_accountDatabase == null) {
          _accountDatabase = new AccountDatabase_Access_Impl(this);
        }
        return _accountDatabase;
      }
    }
  }
}
