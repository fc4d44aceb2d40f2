/*
 * Orders Firestore snapshots ascending by their "sort" field, each read through Cloud.num with 0.0
 * as second argument.
 */
package com.peltelix.app.cloud

import com.google.firebase.firestore.DocumentSnapshot

internal class CloudApplyMenuComparator(

) : java.util.Comparator<DocumentSnapshot> {

    override fun compare(
        a: DocumentSnapshot,
        b: DocumentSnapshot
    ): Int = compareValues(
        Cloud.num(a.get("sort"), 0.0),
        Cloud.num(b.get("sort"), 0.0)
    )
}
