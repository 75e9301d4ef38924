/*
 * Holds log lines that are read back oldest first by id. insert appends, clear empties the table
 * and trim keeps only the newest ids, and each write notifies LogEntry listeners.
 */
package org.pelsavan.client.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class LogEntryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (
    time: Long,
    message: String,
  ) -> T): Query<T> = Query(-1764355156, arrayOf("LogEntry"), driver, "LogEntry.sq", "selectAll",
      """
      |SELECT time, message
      |FROM LogEntry
      |ORDER BY id ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectAll(): Query<SelectAll> = selectAll { time, message ->
    SelectAll(
      time,
      message
    )
  }

  public fun insert(time: Long, message: String): QueryResult<Long> {
    val result = driver.execute(1574609778,
        """INSERT INTO LogEntry(time, message) VALUES (?, ?)""", 2) {
          bindLong(0, time)
          bindString(1, message)
        }
    notifyQueries(1574609778) { emit ->
      emit("LogEntry")
    }
    return result
  }

  public fun clear(): QueryResult<Long> {
    val result = driver.execute(2123389556, """DELETE FROM LogEntry""", 0)
    notifyQueries(2123389556) { emit ->
      emit("LogEntry")
    }
    return result
  }

  /**
   * Deletes every id at or below MAX(id) minus keep: with ids 1 to 10 and keep 3, ids 1 to 7 go
   * and ids 8 to 10 stay. Gaps in the ids can leave fewer than keep rows, and a null keep or an
   * empty table makes the bound NULL, so nothing is deleted.
   */
  public fun trim(keep: Long?): QueryResult<Long> {
    val result = driver.execute(484650779, """
        |DELETE FROM LogEntry
        |WHERE id <= (SELECT MAX(id) - ? FROM LogEntry)
        """.trimMargin(), 1) {
          bindLong(0, keep)
        }
    notifyQueries(484650779) { emit ->
      emit("LogEntry")
    }
    return result
  }
}
