package com.norrilia.v3.entitlement

import org.json.JSONObject

/** The Long at [key], or null when it is absent, JSON null or not a number. */
fun optLongOrNull(j: JSONObject, key: String): Long? =
    if (j.isNull(key)) null else (j.opt(key) as? Number)?.toLong()
