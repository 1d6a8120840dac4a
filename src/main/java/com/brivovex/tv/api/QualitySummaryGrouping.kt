package com.brivovex.tv.api

import kotlin.collections.Grouping

import org.json.JSONObject

/**
 * The key is the "quality" string; elements without it share the same fallback key and end up in
 * one group.
 */
internal class QualitySummaryGrouping(private val source: Iterable<JSONObject>) : Grouping<JSONObject, String> {
    override fun sourceIterator(): Iterator<JSONObject> = source.iterator()
    override fun keyOf(element: JSONObject): String = element.optString("quality")
}
