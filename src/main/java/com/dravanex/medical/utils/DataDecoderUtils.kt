/*
 * Converts between JSON text and objects with a single Gson instance that is created on first use.
 */
package com.dravanex.medical.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Json转对象的工具类
 */
object DataDecoderUtils {

    /**
     * GSON对象
     */
    private val mGson: Gson by lazy {
        // HTML characters such as < and & stay literal, and toJson output is indented over several
        // lines.
        GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create()
    }


    /**
     * json转Bean
     */
    fun <T> jsonToBean(json : String,  clz : Class<T>) : T  = mGson.fromJson(json, clz)

    /**
     * bean 转  json
     */
    fun toJson(any: Any) : String  = mGson.toJson(any)

}
