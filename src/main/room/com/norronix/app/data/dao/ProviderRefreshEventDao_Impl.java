/*
 * Records and reads provider refresh events in the provider_refresh_events table through Room.
 * Inserts run as suspending writes inside a transaction and hand back the row id. Both read paths
 * map each cursor row column by column into a ProviderRefreshEventEntity, turning SQL NULL into
 * null for the nullable fields and the integer succeeded column into a boolean. getRecentEvents
 * returns a Flow that queries again whenever the table changes, while getLatestEvent is a one-shot
 * suspending lookup that yields null when no row matches. The column mapping is written out twice,
 * so a schema change must be mirrored in both readers and in the insert binder.
 */
package com.norronix.app.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.norronix.app.data.entities.ProviderRefreshEventEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation", "KotlinInternal", "KotlinInternalInJava", "cast"})
public final class ProviderRefreshEventDao_Impl implements ProviderRefreshEventDao {
  // Database handle shared by every operation; it supplies transactions, runs the queries and
  // tells the flow when the table has changed.
  private final RoomDatabase __db;

  // Built once per DAO and reused for every insert; it prepares the insert statement and binds
  // entity fields into it.
  private final EntityInsertionAdapter<ProviderRefreshEventEntity> __insertionAdapterOfProviderRefreshEventEntity;

  public ProviderRefreshEventDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProviderRefreshEventEntity = new EntityInsertionAdapter<ProviderRefreshEventEntity>(__db) {
      @Override
      protected String createQuery() {
        // INSERT OR REPLACE overwrites a row whose id already exists instead of failing. nullif(?,
        // 0) turns an id of 0 into NULL so SQLite assigns a fresh rowid: an entity with id 0
        // becomes a new row, while one with id 7 replaces row 7.
        return "INSERT OR REPLACE INTO `provider_refresh_events` (`id`,`providerId`,`operationType`,`startedAtEpochMillis`,`completedAtEpochMillis`,`durationMillis`,`succeeded`,`errorMessage`,`channelCount`,`movieCount`,`seriesCount`,`epgCount`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final ProviderRefreshEventEntity entity) {
        // Bind indexes follow the column order of the insert query, from 1 for id to 12 for
        // epgCount; reordering either side without the other puts values in the wrong columns.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getProviderId());
        statement.bindString(3, entity.getOperationType());
        statement.bindLong(4, entity.getStartedAtEpochMillis());
        // Nullable columns get an explicit NULL when the getter returns null; otherwise the boxed
        // Long is unboxed and bound.
        if (entity.getCompletedAtEpochMillis() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getCompletedAtEpochMillis());
        }
        if (entity.getDurationMillis() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getDurationMillis());
        }
        // SQLite has no boolean type, so succeeded is stored as 1 or 0 and read back as non-zero
        // meaning true.
        final int _tmp = entity.getSucceeded() ? 1 : 0;
        statement.bindLong(7, _tmp);
        if (entity.getErrorMessage() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getErrorMessage());
        }
        statement.bindLong(9, entity.getChannelCount());
        statement.bindLong(10, entity.getMovieCount());
        statement.bindLong(11, entity.getSeriesCount());
        statement.bindLong(12, entity.getEpgCount());
      }
    };
  }

  @Override
  public Object insert(final ProviderRefreshEventEntity event,
      final Continuation<? super Long> $completion) {
    // The true flag marks this call as a write, so Room runs it on its transaction executor and
    // resumes the caller through the continuation.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // The insert is committed only if setTransactionSuccessful is reached; an exception skips
        // it, and endTransaction in the finally block then rolls back.
        __db.beginTransaction();
        try {
          // Returns the rowid of the new row, which for a replaced row is the id that was
          // supplied.
          final Long _result = __insertionAdapterOfProviderRefreshEventEntity.insertAndReturnId(event);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<ProviderRefreshEventEntity>> getRecentEvents(final String providerId,
      final int limit) {
    // Newest events come first by start time, and LIMIT caps the count: with limit 5 and 12
    // matching rows, the 5 most recently started are returned.
    final String _sql = "SELECT * FROM provider_refresh_events WHERE providerId = ? ORDER BY startedAtEpochMillis DESC LIMIT ?";
    // Two argument slots match the two placeholders, bound in order as provider id and then limit.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, providerId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    // Not run in a transaction and observing only provider_refresh_events; every change to that
    // table runs the callable again on the same bound statement and emits a fresh list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"provider_refresh_events"}, new Callable<List<ProviderRefreshEventEntity>>() {
      @Override
      public List<ProviderRefreshEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per run; a missing column throws rather than
          // letting the code read the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProviderId = CursorUtil.getColumnIndexOrThrow(_cursor, "providerId");
          final int _cursorIndexOfOperationType = CursorUtil.getColumnIndexOrThrow(_cursor, "operationType");
          final int _cursorIndexOfStartedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtEpochMillis");
          final int _cursorIndexOfCompletedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "completedAtEpochMillis");
          final int _cursorIndexOfDurationMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMillis");
          final int _cursorIndexOfSucceeded = CursorUtil.getColumnIndexOrThrow(_cursor, "succeeded");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfChannelCount = CursorUtil.getColumnIndexOrThrow(_cursor, "channelCount");
          final int _cursorIndexOfMovieCount = CursorUtil.getColumnIndexOrThrow(_cursor, "movieCount");
          final int _cursorIndexOfSeriesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesCount");
          final int _cursorIndexOfEpgCount = CursorUtil.getColumnIndexOrThrow(_cursor, "epgCount");
          // Presized to the row count; when nothing matches the flow emits an empty list, not
          // null.
          final List<ProviderRefreshEventEntity> _result = new ArrayList<ProviderRefreshEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProviderRefreshEventEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpProviderId;
            _tmpProviderId = _cursor.getString(_cursorIndexOfProviderId);
            final String _tmpOperationType;
            _tmpOperationType = _cursor.getString(_cursorIndexOfOperationType);
            final long _tmpStartedAtEpochMillis;
            _tmpStartedAtEpochMillis = _cursor.getLong(_cursorIndexOfStartedAtEpochMillis);
            final Long _tmpCompletedAtEpochMillis;
            // isNull is checked first because getLong returns 0 for a NULL cell, which could not
            // be told apart from a real zero.
            if (_cursor.isNull(_cursorIndexOfCompletedAtEpochMillis)) {
              _tmpCompletedAtEpochMillis = null;
            } else {
              _tmpCompletedAtEpochMillis = _cursor.getLong(_cursorIndexOfCompletedAtEpochMillis);
            }
            final Long _tmpDurationMillis;
            if (_cursor.isNull(_cursorIndexOfDurationMillis)) {
              _tmpDurationMillis = null;
            } else {
              _tmpDurationMillis = _cursor.getLong(_cursorIndexOfDurationMillis);
            }
            final boolean _tmpSucceeded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSucceeded);
            // Any non-zero stored value reads as true.
            _tmpSucceeded = _tmp != 0;
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final int _tmpChannelCount;
            _tmpChannelCount = _cursor.getInt(_cursorIndexOfChannelCount);
            final int _tmpMovieCount;
            _tmpMovieCount = _cursor.getInt(_cursorIndexOfMovieCount);
            final int _tmpSeriesCount;
            _tmpSeriesCount = _cursor.getInt(_cursorIndexOfSeriesCount);
            final int _tmpEpgCount;
            _tmpEpgCount = _cursor.getInt(_cursorIndexOfEpgCount);
            // Arguments follow the entity constructor's parameter order, which matches the column
            // order used in the insert.
            _item = new ProviderRefreshEventEntity(_tmpId,_tmpProviderId,_tmpOperationType,_tmpStartedAtEpochMillis,_tmpCompletedAtEpochMillis,_tmpDurationMillis,_tmpSucceeded,_tmpErrorMessage,_tmpChannelCount,_tmpMovieCount,_tmpSeriesCount,_tmpEpgCount);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Each run closes its cursor, but the statement stays acquired so later runs can reuse
          // it.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is released only when the callable is finalized, since the flow may query
        // again at any time before then.
        _statement.release();
      }
    });
  }

  @Override
  public Object getLatestEvent(final String providerId, final String operationType,
      final Continuation<? super ProviderRefreshEventEntity> $completion) {
    // Descending start time with LIMIT 1 picks the most recently started event for this provider
    // and operation pair; equal start times leave the choice to SQLite.
    final String _sql = "SELECT * FROM provider_refresh_events WHERE providerId = ? AND operationType = ? ORDER BY startedAtEpochMillis DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, providerId);
    _argIndex = 2;
    _statement.bindString(_argIndex, operationType);
    // Lets the running query be aborted if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag marks this as a read, so no transaction executor is needed.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProviderRefreshEventEntity>() {
      @Override
      public ProviderRefreshEventEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProviderId = CursorUtil.getColumnIndexOrThrow(_cursor, "providerId");
          final int _cursorIndexOfOperationType = CursorUtil.getColumnIndexOrThrow(_cursor, "operationType");
          final int _cursorIndexOfStartedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtEpochMillis");
          final int _cursorIndexOfCompletedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "completedAtEpochMillis");
          final int _cursorIndexOfDurationMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMillis");
          final int _cursorIndexOfSucceeded = CursorUtil.getColumnIndexOrThrow(_cursor, "succeeded");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfChannelCount = CursorUtil.getColumnIndexOrThrow(_cursor, "channelCount");
          final int _cursorIndexOfMovieCount = CursorUtil.getColumnIndexOrThrow(_cursor, "movieCount");
          final int _cursorIndexOfSeriesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesCount");
          final int _cursorIndexOfEpgCount = CursorUtil.getColumnIndexOrThrow(_cursor, "epgCount");
          final ProviderRefreshEventEntity _result;
          // An empty cursor makes moveToFirst return false, which yields a null result for the
          // caller.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpProviderId;
            _tmpProviderId = _cursor.getString(_cursorIndexOfProviderId);
            final String _tmpOperationType_1;
            _tmpOperationType_1 = _cursor.getString(_cursorIndexOfOperationType);
            final long _tmpStartedAtEpochMillis;
            _tmpStartedAtEpochMillis = _cursor.getLong(_cursorIndexOfStartedAtEpochMillis);
            final Long _tmpCompletedAtEpochMillis;
            if (_cursor.isNull(_cursorIndexOfCompletedAtEpochMillis)) {
              _tmpCompletedAtEpochMillis = null;
            } else {
              _tmpCompletedAtEpochMillis = _cursor.getLong(_cursorIndexOfCompletedAtEpochMillis);
            }
            final Long _tmpDurationMillis;
            if (_cursor.isNull(_cursorIndexOfDurationMillis)) {
              _tmpDurationMillis = null;
            } else {
              _tmpDurationMillis = _cursor.getLong(_cursorIndexOfDurationMillis);
            }
            final boolean _tmpSucceeded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSucceeded);
            _tmpSucceeded = _tmp != 0;
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final int _tmpChannelCount;
            _tmpChannelCount = _cursor.getInt(_cursorIndexOfChannelCount);
            final int _tmpMovieCount;
            _tmpMovieCount = _cursor.getInt(_cursorIndexOfMovieCount);
            final int _tmpSeriesCount;
            _tmpSeriesCount = _cursor.getInt(_cursorIndexOfSeriesCount);
            final int _tmpEpgCount;
            _tmpEpgCount = _cursor.getInt(_cursorIndexOfEpgCount);
            _result = new ProviderRefreshEventEntity(_tmpId,_tmpProviderId,_tmpOperationType_1,_tmpStartedAtEpochMillis,_tmpCompletedAtEpochMillis,_tmpDurationMillis,_tmpSucceeded,_tmpErrorMessage,_tmpChannelCount,_tmpMovieCount,_tmpSeriesCount,_tmpEpgCount);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike the flow's statement, this one is used only once, so it is released as soon as
          // the read ends, whether or not the read succeeded.
          _statement.release();
        }
      }
    }, $completion);
  }

  // No type converters are needed because every column maps to a primitive, a String or a nullable
  // Long handled inline.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
