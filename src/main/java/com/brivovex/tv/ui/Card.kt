/*
 * Holds one card's display fields plus the JSON it came from.
 */
package com.brivovex.tv.ui

import org.json.JSONObject

class Card(
    val title: String,
    val image: String?,
    val sub: String,
    val tag: String? = null,
    val lang: String? = null,
    val progress: Float = 0f,
    val data: JSONObject,
)
