/*
 * Declares the SQLite schema behind the tracker and the query objects that share one driver.
 * Config and State each hold JSON text, Position holds the upload queue and LogEntry holds the
 * log. Schema version 1 creates all four tables, and migrate changes nothing. Peek is the queue
 * row that Tracker.upload reads, and SelectAll is a log row.
 */
package org.pelsavan.client.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

public class TrackerDatabase(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public val configQueries: ConfigQueries = ConfigQueries(driver)

  public val stateQueries: StateQueries = StateQueries(driver)

  public val positionQueries: PositionQueries = PositionQueries(driver)

  public val logEntryQueries: LogEntryQueries = LogEntryQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Both tables store whole objects as JSON text, encoded and decoded by kotlinx.serialization
      // in Tracker and Library.
      driver.execute(null, "CREATE TABLE Config(id INTEGER PRIMARY KEY, json TEXT NOT NULL)", 0)
      driver.execute(null, "CREATE TABLE State(id INTEGER PRIMARY KEY, json TEXT NOT NULL)", 0)
      // Each optional Location reading may be null, and only the fix time is required.
      driver.execute(null, """
          |CREATE TABLE Position(
          |  id INTEGER PRIMARY KEY,
          |  latitude REAL,
          |  longitude REAL,
          |  accuracy REAL,
          |  time INTEGER NOT NULL,
          |  altitude REAL,
          |  speed REAL,
          |  bearing REAL,
          |  battery INTEGER,
          |  charging INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          "CREATE TABLE LogEntry(id INTEGER PRIMARY KEY, time INTEGER NOT NULL, message TEXT NOT NULL)",
          0)
      return QueryResult.Unit
    }

    // Returns without running any statement, whatever versions it is given.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}

public data class SelectAll(
  public val time: Long,
  public val message: String,
)

/**
 * Nullable columns map to nullable fields, and upload omits those that are null.
 */
public data class Peek(
  public val latitude: Double?,
  public val longitude: Double?,
  public val accuracy: Double?,
  public val time: Long,
  public val altitude: Double?,
  public val speed: Double?,
  public val bearing: Double?,
  public val battery: Long?,
  public val charging: Long?,
)
