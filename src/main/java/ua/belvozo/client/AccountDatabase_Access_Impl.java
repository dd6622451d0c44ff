/*
 * Implements the account DAO on a RoomDatabase. Each method runs its SQL inside
 * DBUtil.performBlocking on a connection Room supplies, binds Projection fields by position and
 * reads them back by column name. apply reuses the interface's default logic but wraps it in a
 * write transaction, so its read and its replace see one consistent row.
 */
package ua.belvozo.client;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.Collections;
import java.util.List;

import ua.belvozo.client.AccountDatabase.Access;
import ua.belvozo.client.AccountDatabase.Projection;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AccountDatabase_Access_Impl implements Access {
  private final RoomDatabase __db;

  // Built once and reused for every put; it holds the INSERT OR REPLACE statement and the mapping
  // of Projection fields to its five parameters.
  private final EntityInsertAdapter<Projection> __insertAdapterOfProjection;

  public AccountDatabase_Access_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfProjection = new EntityInsertAdapter<Projection>() {
      @Override
      protected @NonNull String createQuery() {
        return "INSERT OR REPLACE INTO `account_projection` (`userId`,`version`,`trackings`,`catalog`,`schedules`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final Projection entity) {
        // Parameters are 1-based and follow the column order in createQuery; a null field is bound
        // as SQL NULL.
        if (entity.userId == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.userId);
        }
        statement.bindLong(2, entity.version);
        if (entity.trackings == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.trackings);
        }
        if (entity.catalog == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.catalog);
        }
        if (entity.schedules == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.schedules);
        }
      }
    };
  }

  @Override
  public void put(@NonNull final Projection projection) {
    // Runs as a write inside a transaction; REPLACE means a second put for the same userId
    // overwrites the whole row.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfProjection.insert(_connection, projection);
      return null;
    });
  }

  @Override
  public boolean apply(@NonNull final Projection incoming) {
    // Runs the default method's get and put inside one write transaction, so no other writer can
    // change the row between the version check and the replace.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> Access.super.apply(incoming));
  }

  @Override
  public Projection get(@NonNull final String userId) {
    final String _sql = "SELECT * FROM account_projection WHERE userId=?";
    // Runs read-only and outside a transaction, since it is a single SELECT.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        // Columns are found by name, so SELECT * works in whatever order the table stores them; a
        // missing column throws.
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
        final int _columnIndexOfTrackings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "trackings");
        final int _columnIndexOfCatalog = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "catalog");
        final int _columnIndexOfSchedules = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schedules");
        final Projection _result;
        // userId is the primary key, so at most one row matches. No row yields null, which apply
        // treats as nothing stored.
        if (_stmt.step()) {
          _result = new Projection();
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _result.userId = null;
          } else {
            _result.userId = _stmt.getText(_columnIndexOfUserId);
          }
          _result.version = _stmt.getLong(_columnIndexOfVersion);
          if (_stmt.isNull(_columnIndexOfTrackings)) {
            _result.trackings = null;
          } else {
            _result.trackings = _stmt.getText(_columnIndexOfTrackings);
          }
          if (_stmt.isNull(_columnIndexOfCatalog)) {
            _result.catalog = null;
          } else {
            _result.catalog = _stmt.getText(_columnIndexOfCatalog);
          }
          if (_stmt.isNull(_columnIndexOfSchedules)) {
            _result.schedules = null;
          } else {
            _result.schedules = _stmt.getText(_columnIndexOfSchedules);
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closed in finally so the statement is released even when binding or reading throws.
        _stmt.close();
      }
    });
  }

  @Override
  public void clear() {
    final String _sql = "DELETE FROM account_projection";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // One step executes the DELETE, which removes every user's row, not just one.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // No type converters are needed because every column maps to a String or a long.
  public static @NonNull List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
