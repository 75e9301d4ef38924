/*
 * Uses the Position table as a first-in, first-out queue of location samples. enqueue appends a
 * row, peek reads the row with the lowest id and removeFirst deletes that same row, so callers
 * peek, handle the sample and then remove it. Every write notifies Position listeners.
 */
package org.pelsavan.client.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class PositionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Only time is required; the other columns come back null when they are stored as SQL NULL, and
   * an empty table yields no row.
   */
  public fun <T : Any> peek(mapper: (
    latitude: Double?,
    longitude: Double?,
    accuracy: Double?,
    time: Long,
    altitude: Double?,
    speed: Double?,
    bearing: Double?,
    battery: Long?,
    charging: Long?,
  ) -> T): Query<T> = Query(1350834927, arrayOf("Position"), driver, "Position.sq", "peek", """
      |SELECT latitude, longitude, accuracy, time, altitude, speed, bearing, battery, charging
      |FROM Position
      |ORDER BY id ASC
      |LIMIT 1
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getDouble(0),
      cursor.getDouble(1),
      cursor.getDouble(2),
      cursor.getLong(3)!!,
      cursor.getDouble(4),
      cursor.getDouble(5),
      cursor.getDouble(6),
      cursor.getLong(7),
      cursor.getLong(8)
    )
  }

  public fun peek(): Query<Peek> = peek { latitude, longitude, accuracy, time, altitude, speed,
      bearing, battery, charging ->
    Peek(
      latitude,
      longitude,
      accuracy,
      time,
      altitude,
      speed,
      bearing,
      battery,
      charging
    )
  }

  public fun enqueue(
    latitude: Double?,
    longitude: Double?,
    accuracy: Double?,
    time: Long,
    altitude: Double?,
    speed: Double?,
    bearing: Double?,
    battery: Long?,
    charging: Long?,
  ): QueryResult<Long> {
    // The bind indices follow the order of the column list, and a null argument stores SQL NULL.
    val result = driver.execute(-2023715852, """
        |INSERT INTO Position(latitude, longitude, accuracy, time, altitude, speed, bearing, battery, charging)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindDouble(0, latitude)
          bindDouble(1, longitude)
          bindDouble(2, accuracy)
          bindLong(3, time)
          bindDouble(4, altitude)
          bindDouble(5, speed)
          bindDouble(6, bearing)
          bindLong(7, battery)
          bindLong(8, charging)
        }
    notifyQueries(-2023715852) { emit ->
      emit("Position")
    }
    return result
  }

  public fun removeFirst(): QueryResult<Long> {
    // Targets the same lowest id that peek reads; on an empty table MIN(id) is NULL and no row is
    // deleted.
    val result = driver.execute(716817528, """
        |DELETE FROM Position
        |WHERE id = (SELECT MIN(id) FROM Position)
        """.trimMargin(), 0)
    notifyQueries(716817528) { emit ->
      emit("Position")
    }
    return result
  }
}
