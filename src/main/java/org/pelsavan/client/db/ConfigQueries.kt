/*
 * Stores the configuration as one JSON string in Config row 1. selectConfig reads it, saveConfig
 * writes it with INSERT OR REPLACE and clearConfig removes it, and both writes notify Config
 * listeners so live selectConfig queries re-run.
 */
package org.pelsavan.client.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class ConfigQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns no row until a config has been saved, or after clearConfig.
   */
  public fun selectConfig(): Query<String> = Query(229601355, arrayOf("Config"), driver, "Config.sq",
      "selectConfig", "SELECT json FROM Config WHERE id = 1") { cursor ->
    cursor.getString(0)!!
  }

  public fun saveConfig(json: String): QueryResult<Long> {
    val result = driver.execute(-645648564,
        """INSERT OR REPLACE INTO Config(id, json) VALUES (1, ?)""", 1) {
          bindString(0, json)
        }
    notifyQueries(-645648564) { emit ->
      emit("Config")
    }
    return result
  }

  public fun clearConfig(): QueryResult<Long> {
    val result = driver.execute(2064624994, """DELETE FROM Config WHERE id = 1""", 0)
    notifyQueries(2064624994) { emit ->
      emit("Config")
    }
    return result
  }
}
