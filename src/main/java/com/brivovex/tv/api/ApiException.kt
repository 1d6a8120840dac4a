/*
 * Error raised by Api requests, with the HTTP status (0 on network failure), a code and a message.
 */
package com.brivovex.tv.api

class ApiException(val status: Int, val code: String, message: String) : Exception(message)
