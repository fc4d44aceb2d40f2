/*
 * Stand-in for com.google.firebase.Timestamp from the Firebase SDK, which Maven Central does not
 * serve. A point in time as the cloud store keeps it: made from a Date (or now()) and read back
 * with toDate(). Only the members the app calls.
 */
package com.google.firebase

import java.util.Date

class Timestamp(date: Date) {

    private val ms = date.time

    fun toDate(): Date = Date(ms)

    override fun equals(other: Any?) = other is Timestamp && other.ms == ms

    override fun hashCode() = ms.hashCode()

    override fun toString() = "Timestamp(${toDate()})"

    companion object {
        @JvmStatic fun now() = Timestamp(Date())
    }
}
