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

    companion object {
        @JvmStatic fun now() = Timestamp(Date())
    }
}
