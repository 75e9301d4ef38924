/*
 * Stores state as one JSON string in State row 1. selectState reads it, saveState writes it with
 * INSERT OR REPLACE and clearState deletes it, and both writes notify State listeners so live
 * selectState queries re-run.
 */
package org.pelsavan.client.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class StateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns no row until a state has been saved, or after clearState.
   */
  public fun selectState(): Query<String> = Query(-965130221, arrayOf("State"), driver, "State.sq",
      "selectState", "SELECT json FROM State WHERE id = 1") { cursor ->
    cursor.getString(0)!!
  }

  public fun saveState(json: String): QueryResult<Long> {
    val result = driver.execute(301437874,
        """INSERT OR REPLACE INTO State(id, json) VALUES (1, ?)""", 1) {
          bindString(0, json)
        }
    notifyQueries(301437874) { emit ->
      emit("State")
    }
    return result
  }

  public fun clearState(): QueryResult<Long> {
    val result = driver.execute(-1058717850, """DELETE FROM State WHERE id = 1""", 0)
    notifyQueries(-1058717850) { emit ->
      emit("State")
    }
    return result
  }
}
