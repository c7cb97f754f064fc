/*
 * Keeps tap-collection configs and the screen events waiting for upload in one SQLite file,
 * through a single shared helper. Configs are keyed by configId, read with queryEventConfig,
 * created with saveEventConfig and rewritten with updateEventConfig. Events are rows of
 * caller-given number, configId and JSON text, read back in number order and removed by a
 * caller-supplied clause. Both tables are created together at version 1.
 */
package com.star.sdk.data.sqlite

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.star.sdk.data.bean.DataReportBean
import com.star.sdk.data.bean.EventConfigBean

/**
 * 本地库：采集配置(event_config)和待上传的事件(event_data)
 */
class SQLiteDB private constructor(context: Context) :
    SQLiteOpenHelper(context, "star_sdk_data.db", null, 1) {

    companion object {
        private const val CONFIG = "event_config"
        private const val EVENT = "event_data"
        /**
         * Only read and written inside the synchronized getInstance.
         */
        private var instance: SQLiteDB? = null

        @Synchronized
        fun getInstance(context: Context?): SQLiteDB? {
            // Built from the application context so no activity is held. A null context before the
            // first creation returns null, and later calls ignore the context passed.
            if (instance == null && context != null) {
                instance = SQLiteDB(context.applicationContext)
            }
            return instance
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "create table $CONFIG (configId text primary key, eventConfigId text, interval integer," +
                    " collection_limit integer, starDate integer, clickRnk integer, totalClickRnk integer)"
        )
        // Rows have no key; number is whatever value the caller passes.
        db.execSQL("create table $EVENT (number integer, configId text, data text)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun queryEventConfig(configId: String): EventConfigBean? {
        // configId is bound as a parameter, and only the first matching row is read.
        readableDatabase.query(CONFIG, null, "configId = ?", arrayOf(configId), null, null, null)
            .use { c ->
                if (!c.moveToFirst()) return null
                return EventConfigBean(
                    configId = c.getString(c.getColumnIndexOrThrow("configId")),
                    eventConfigId = c.getString(c.getColumnIndexOrThrow("eventConfigId")),
                    interval = c.intOrNull("interval"),
                    collection_limit = c.intOrNull("collection_limit"),
                    starDate = c.longOrNull("starDate"),
                    clickRnk = c.longOrNull("clickRnk"),
                    totalClickRnk = c.longOrNull("totalClickRnk")
                )
            }
    }

    fun saveEventConfig(config: EventConfigBean) {
        // configId is the primary key, so insert returns -1 instead of adding a second row for the
        // same id. A stored config has to go through updateEventConfig.
        writableDatabase.insert(CONFIG, null, config.values())
    }

    fun updateEventConfig(config: EventConfigBean) {
        // Changes no row when the configId isn't stored yet.
        writableDatabase.update(CONFIG, config.values(), "configId = ?", arrayOf(config.configId))
    }

    /**
     * @return 新行的 number，保存失败时为 -1
     */
    fun saveEventScreenTouch(dataReportBean: DataReportBean, number: Long, configId: String): Long {
        val values = ContentValues()
        values.put("number", number)
        values.put("configId", configId)
        values.put("data", dataReportBean.data)
        // Returns the caller's number on success, not the SQLite row id.
        return if (writableDatabase.insert(EVENT, null, values) == -1L) -1L else number
    }

    fun queryAllScreenEventData(configId: String): List<DataReportBean> {
        val list = ArrayList<DataReportBean>()
        // Sorted by number ascending; no match gives an empty list.
        readableDatabase.query(EVENT, null, "configId = ?", arrayOf(configId), null, null, "number")
            .use { c ->
                while (c.moveToNext()) {
                    list.add(
                        DataReportBean(
                            data = c.getString(c.getColumnIndexOrThrow("data")),
                            number = c.longOrNull("number"),
                            configId = c.getString(c.getColumnIndexOrThrow("configId"))
                        )
                    )
                }
            }
        return list
    }

    /**
     * 按调用方给出的 where 子句删除事件
     */
    fun deleteData(where: String) {
        // The clause is appended as given, so it must include the where keyword itself, e.g.
        // "where number <= 5".
        writableDatabase.execSQL("delete from $EVENT $where")
    }

    /**
     * Null fields are stored as SQL NULL.
     */
    private fun EventConfigBean.values() = ContentValues().also {
        it.put("configId", configId)
        it.put("eventConfigId", eventConfigId)
        it.put("interval", interval)
        it.put("collection_limit", collection_limit)
        it.put("starDate", starDate)
        it.put("clickRnk", clickRnk)
        it.put("totalClickRnk", totalClickRnk)
    }

    /**
     * getInt alone turns NULL into 0; checking isNull first keeps a missing value distinct from 0.
     */
    private fun Cursor.intOrNull(column: String): Int? =
        getColumnIndexOrThrow(column).let { if (isNull(it)) null else getInt(it) }

    private fun Cursor.longOrNull(column: String): Long? =
        getColumnIndexOrThrow(column).let { if (isNull(it)) null else getLong(it) }
}
