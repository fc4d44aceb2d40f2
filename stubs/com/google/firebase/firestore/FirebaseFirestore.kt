/*
 * Stand-in for Cloud Firestore from the Firebase SDK (com.google.firebase:firebase-firestore),
 * which Maven Central does not serve. A small working document store held in memory in this
 * process. Documents are field maps at slash paths ("companies/c1/menuItems/i1"). set (whole or
 * merged), add and delete change them and return real play-services Tasks that are already done.
 * Written values are copied, and
 * FieldValue.serverTimestamp() becomes a Timestamp of the time of writing. A snapshot listener on a
 * document or a collection gets the current state when it is added and again after every change
 * under it, on the main Looper, until its ListenerRegistration is removed. The store writes nothing
 * by itself: it is the cloud dashboard's store, and a test or a run plays the dashboard by writing
 * documents into it. No network, no persistence, no security rules, no queries. Only the members
 * the app calls.
 */
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.security.SecureRandom

class FirebaseFirestore private constructor() {

    /** Document path -> its fields. */
    private val docs = HashMap<String, Map<String, Any?>>()
    private val watches = ArrayList<Watch>()

    fun collection(path: String) = CollectionReference(this, path)

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { docs[path] }

    internal fun children(collection: String): List<Pair<String, Map<String, Any?>>> = synchronized(this) {
        docs.filterKeys { parentOf(it) == collection }.toList().sortedBy { it.first }
    }

    /** Writes [fields] at [path] (null deletes), then tells the listeners of that document and of its collection. */
    internal fun write(path: String, fields: Map<String, Any?>?) {
        val hit = synchronized(this) {
            if (fields == null) docs.remove(path) else docs[path] = fields
            watches.filter { it.path == path || it.path == parentOf(path) }
        }
        hit.forEach { it.fire() }
    }

    /** Copies a value for storing, with every server-timestamp marker replaced by the current time. */
    internal fun resolve(value: Any?): Any? = when (value) {
        is FieldValue -> Timestamp.now()
        is Map<*, *> -> value.entries.associate { it.key.toString() to resolve(it.value) }
        is List<*> -> value.map { resolve(it) }
        else -> value
    }

    internal fun watch(path: String, deliver: () -> Unit): ListenerRegistration {
        val w = Watch(path, deliver)
        synchronized(this) { watches += w }
        w.fire()
        return w
    }

    internal inner class Watch(val path: String, private val deliver: () -> Unit) : ListenerRegistration {
        @Volatile private var on = true

        /** Delivers the state as it is when the main Looper gets to it. */
        fun fire() { Handler(Looper.getMainLooper()).post { if (on) deliver() } }

        override fun remove() {
            on = false
            synchronized(this@FirebaseFirestore) { watches.remove(this) }
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference internal constructor(private val store: FirebaseFirestore, val path: String) {

    fun document(id: String) = DocumentReference(store, "$path/$id")

    /** A document with a new random id. */
    fun document() = document(autoId())

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val doc = document()
        doc.set(data)
        return Tasks.forResult(doc)
    }

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        store.watch(path) { listener(snapshot(), null) }

    private fun snapshot() = QuerySnapshot(store.children(path).map { (p, fields) ->
        DocumentSnapshot(DocumentReference(store, p), fields)
    })
}

class DocumentReference internal constructor(private val store: FirebaseFirestore, val path: String) {

    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(store, "$path/$name")

    fun set(data: Map<String, Any?>): Task<Void> {
        @Suppress("UNCHECKED_CAST")
        store.write(path, store.resolve(data) as Map<String, Any?>)
        return Tasks.forResult(null)
    }

    /** With SetOptions.merge() the given fields replace those of the same name and the others stay. */
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> =
        if (options.merge) set((store.read(path) ?: emptyMap()) + data) else set(data)

    fun delete(): Task<Void> {
        store.write(path, null)
        return Tasks.forResult(null)
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        store.watch(path) { listener(snapshot(), null) }

    private fun snapshot() = DocumentSnapshot(this, store.read(path))
}

/** One document as it was when read; [data] is null when it does not exist. */
class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>?) {

    val id: String get() = reference.id

    fun exists() = data != null

    fun get(field: String): Any? = data?.get(field)

    fun getString(field: String) = get(field) as? String

    fun getBoolean(field: String) = get(field) as? Boolean

    fun getLong(field: String) = (get(field) as? Number)?.toLong()

    fun getTimestamp(field: String) = get(field) as? Timestamp
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class FieldValue private constructor() {
    companion object {
        /** Marks a field to be filled with the time of the write. */
        @JvmStatic fun serverTimestamp() = FieldValue()
    }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic fun merge() = SetOptions(true)
    }
}

interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)

private fun parentOf(path: String) = path.substringBeforeLast('/', "")

private val random = SecureRandom()
private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

private fun autoId() = String(CharArray(20) { ID_CHARS[random.nextInt(ID_CHARS.length)] })
