/*
 * Defines a stream of Available or Unavailable connectivity states.
 */
package com.evraria.vpn.utils

import kotlinx.coroutines.flow.Flow

interface ConnectivityObserver {
    enum class Status { Available, Unavailable }
    fun observe(): Flow<Status>
}
