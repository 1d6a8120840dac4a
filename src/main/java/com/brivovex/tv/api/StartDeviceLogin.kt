/*
 * Starts an unauthenticated device login with this device's payload and returns the server's
 * reply.
 */
package com.brivovex.tv.api

import org.json.JSONObject

internal suspend fun Api.startDeviceLogin(): JSONObject =
    Api.raw("POST", "/auth/device/start", Api.devicePayload(), null) as JSONObject
