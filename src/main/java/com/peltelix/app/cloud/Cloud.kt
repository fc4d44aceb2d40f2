/*
 * The table's link to the cloud dashboard, as one object the screens read. init signs in
 * anonymously and listens to the table's link document. While the table is not linked it makes a
 * 6-character pairing code and stays in PAIRING; once the dashboard links it to a company and
 * table it is NOT_ACTIVE, ACTIVE while the dashboard's active-until time lies ahead (then EXPIRED),
 * and it mirrors the company's settings, menu and ads. A heartbeat with DeviceSpecs goes out every
 * five minutes and whenever the network comes back; orders go to the table's orders (kept here
 * while offline); crash reports from CrashGuard are uploaded one by one. The steps live in the
 * small files beside this one: SignInResultHandler, SignInRetry, onSignedIn, checkLink, onUnlinked,
 * ensurePairCodeAfterUnlink, scheduleRenew, scheduleExpiry, heartbeatLoop, applyAll, addOrder and
 * SendNextCrashCallback.
 *
 * Cloud data layout (Firestore; "dashboard" marks what only the dashboard writes):
 *   pairCodes/{CODE}                 table: uid, expiresAt (Timestamp), createdAt. CODE is 6 of
 *                                    A-Z/2-9 without look-alikes; the dashboard finds the uid by it.
 *   links/{uid}                      dashboard: companyId, tableId, tableName, activeUntil
 *                                    (Timestamp), tablet (Boolean). No document or no companyId:
 *                                    not linked.
 *   devices/{uid}                    table, merged by each heartbeat: lastSeen, companyId, tableId,
 *                                    state, specs (DeviceSpecs.read), lastCrash (CrashGuard.pending).
 *   devices/{uid}/crashes/{localId}  table: one CrashGuard.queued item each, plus companyId, tableId.
 *   companies/{cid}                  dashboard: lang ("en", "de", "zh"), currency (ISO 4217),
 *                                    foodOn, buyTimeOn, orderAtCounter (Booleans).
 *   companies/{cid}/menuCategories/{id}  dashboard: name, sort.
 *   companies/{cid}/menuItems/{id}   dashboard: name, description, category (a category id), price
 *                                    (in units, 4.5), available, imageUrl, supercharged, ageCheck,
 *                                    modifiers ("+Name:1.50;-Name;*Name"), sort.
 *   companies/{cid}/ads/{id}         dashboard: brand, headline, headlines ({language: text}),
 *                                    placements (strings), seconds, sort.
 *   companies/{cid}/tables/{tableId}/orders/{auto}  table: OrderSender's order plus tableId,
 *                                    tableName and createdAt.
 *   releases/latest                  dashboard: versionCode, url (read by Updater).
 * Kept on the device (prefs "cloud"): company_id, table_id, table_name, tablet, active_until,
 * pair_code, pair_expires, lang, currency, food_on, buy_time_on, order_at_counter, age_check.
 */
package com.peltelix.app.cloud

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import android.widget.TextView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.peltelix.app.db.KioskDatabase
import com.peltelix.app.db.MenuItemEntity
import com.peltelix.app.ui.L
import com.peltelix.app.util.CrashGuard
import java.security.SecureRandom
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

object Cloud {

    enum class State { STARTING, OFFLINE_UNPAIRED, PAIRING, NOT_ACTIVE, ACTIVE, EXPIRED }

    /** One advert of the company; [headlines] holds the headline per language code. */
    data class Ad(
        val id: String,
        val brand: String,
        val headline: String,
        val headlines: Map<String, String>,
        val placements: List<String>,
        val seconds: Int,
        val sort: Double,
    )

    lateinit var app: Application
        private set
    val auth: FirebaseAuth by lazy(CloudAuthInitializer)
    val db: FirebaseFirestore by lazy(CloudDbInitializer)

    /** Set by the link document (and by scheduleExpiry); LockActivity and MainActivity follow it. */
    val state = MutableStateFlow(State.STARTING)
    private val _pairCode = MutableStateFlow<String?>(null)
    val pairCode: StateFlow<String?> = _pairCode
    /** Goes up by one on every change of link, settings, menu or ads. */
    private val _version = MutableStateFlow(0)
    val version: Flow<Int> = _version
    private val _ads = MutableStateFlow<List<Ad>>(emptyList())
    val ads: Flow<List<Ad>> = _ads

    /** Why the cloud could last not be reached; LockActivity shows it on the unreachable notice. */
    @Volatile var lastError: String? = null
    var linkDenied = 0
    var companyId: String? = null
    private var tableId: String? = null
    var linkListener: ListenerRegistration? = null
    var pairJob: Job? = null
    var signedInUid: String? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main +
        CoroutineExceptionHandler { _, e -> lastError = e.message; Log.e("Cloud", "cloud step failed", e) })
    private var expiryJob: Job? = null
    private val companyListeners = mutableListOf<ListenerRegistration>()
    private var menuItems: List<DocumentSnapshot>? = null
    private var menuCats: List<DocumentSnapshot>? = null
    private val menuLock = Mutex()
    /** Orders placed while offline, sent by the next heartbeat that finds the network. */
    private val queuedOrders = mutableListOf<Map<String, Any?>>()
    private val random = SecureRandom()
    private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun init(app: Application) {
        this.app = app
        val p = prefs()
        companyId = p.getString("company_id", null)
        tableId = p.getString("table_id", null)
        val until = p.getLong("active_until", 0L)
        // Only the live link document makes the table ACTIVE; until it answers, a table that was
        // active waits in STARTING.
        state.value = when {
            companyId == null -> if (isOnline()) State.STARTING else State.OFFLINE_UNPAIRED
            until == 0L -> State.NOT_ACTIVE
            until <= System.currentTimeMillis() -> State.EXPIRED
            else -> State.STARTING
        }
        try {
            app.getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(CloudNetworkCallback())
        } catch (e: Exception) {
            Log.w("Cloud", "no network callback: ${e.message}")
        }
        signIn()
        scope.launch { heartbeatLoop() }
    }

    fun prefs(): SharedPreferences = app.getSharedPreferences("cloud", Context.MODE_PRIVATE)

    // ── Sign-in and link ──────────────────────────────────────────────────

    fun signIn() {
        scope.launch {
            val user = auth.currentUser
            if (user != null) { signedIn(user.uid); return@launch }
            if (!isOnline()) { cantReach("No internet connection"); return@launch }
            auth.signInAnonymously()
                .addOnSuccessListener(SignInResultHandler)
                .addOnSuccessListener { signedIn(it.user.uid) }
                .addOnFailureListener { cantReach(it.message ?: it.toString()) }
        }
    }

    private fun cantReach(why: String) {
        lastError = why
        if (companyId == null && state.value == State.STARTING) state.value = State.OFFLINE_UNPAIRED
        scope.launch { signInRetry() }
    }

    private fun signedIn(uid: String) {
        if (signedInUid == uid) return
        signedInUid = uid
        scope.launch { onSignedIn(uid); beat() }
    }

    /** Follows links/{uid}: linked, activation and unlinking all come from this one document. */
    fun listenLink(uid: String) {
        linkListener?.remove()
        linkListener = db.collection("links").document(uid).addSnapshotListener { snap, e ->
            if (e != null) {
                lastError = e.message
                linkDenied++
                scope.launch { checkLink(uid) }
                return@addSnapshotListener
            }
            linkDenied = 0
            lastError = null
            val cid = snap?.getString("companyId")
            if (snap == null || cid == null) unlinked(uid) else linked(snap, cid)
        }
    }

    private fun linked(snap: DocumentSnapshot, cid: String) {
        pairJob?.cancel(); pairJob = null
        _pairCode.value = null
        val tid = snap.getString("tableId")
        val until = snap.getTimestamp("activeUntil")?.toDate()?.time ?: 0L
        prefs().edit().remove("pair_code").remove("pair_expires")
            .putString("company_id", cid).putString("table_id", tid)
            .putString("table_name", snap.getString("tableName") ?: "")
            .putBoolean("tablet", snap.getBoolean("tablet") == true)
            .putLong("active_until", until).apply()
        if (cid != companyId || tid != tableId || companyListeners.isEmpty()) {
            companyId = cid; tableId = tid
            listenCompany(cid)
        }
        expiryJob?.cancel(); expiryJob = null
        state.value = when {
            until > System.currentTimeMillis() -> {
                expiryJob = scope.launch { scheduleExpiry(until) }
                State.ACTIVE
            }
            until > 0L -> State.EXPIRED
            else -> State.NOT_ACTIVE
        }
        bump()
    }

    private fun unlinked(uid: String) {
        val wasLinked = companyId != null
        expiryJob?.cancel(); expiryJob = null
        if (wasLinked) {
            companyId = null; tableId = null
            stopCompany()
            _ads.value = emptyList()
            prefs().edit().remove("company_id").remove("table_id").remove("table_name")
                .remove("tablet").remove("active_until").apply()
            bump()
        }
        state.value = State.PAIRING
        if (pairJob?.isActive == true) return
        pairJob = scope.launch {
            if (wasLinked) { onUnlinked(); ensurePairCodeAfterUnlink(uid) } else ensurePairCode(uid)
        }
    }

    /**
     * Shows the stored pairing code, or writes a new one to pairCodes/{CODE} when there is none or
     * it ends within the hour; then waits in scheduleRenew to replace it before it ends.
     */
    suspend fun ensurePairCode(uid: String?) {
        if (uid == null) return
        val p = prefs()
        var code = p.getString("pair_code", null)
        var expires = p.getLong("pair_expires", 0L)
        if (code == null || expires - System.currentTimeMillis() < 3_600_000L) {
            code = String(CharArray(6) { CODE_CHARS[random.nextInt(CODE_CHARS.length)] })
            expires = System.currentTimeMillis() + 24 * 3_600_000L
            try {
                db.collection("pairCodes").document(code).set(mapOf(
                    "uid" to uid,
                    "expiresAt" to Timestamp(Date(expires)),
                    "createdAt" to FieldValue.serverTimestamp(),
                )).await()
            } catch (e: Exception) {
                lastError = e.message
                return
            }
            p.edit().putString("pair_code", code).putLong("pair_expires", expires).apply()
        }
        _pairCode.value = code
        scheduleRenew(expires, uid)
    }

    // ── Company data: settings, menu, ads ────────────────────────────────

    private fun listenCompany(cid: String) {
        stopCompany()
        val company = db.collection("companies").document(cid)
        companyListeners += company.addSnapshotListener { s, _ -> if (s != null && s.exists()) applySettings(s) }
        companyListeners += company.collection("menuItems").addSnapshotListener { q, _ ->
            if (q != null) { menuItems = q.documents; applyMenuLater() }
        }
        companyListeners += company.collection("menuCategories").addSnapshotListener { q, _ ->
            if (q != null) { menuCats = q.documents; applyMenuLater() }
        }
        companyListeners += company.collection("ads").addSnapshotListener { q, _ -> if (q != null) applyAds(q.documents) }
    }

    private fun stopCompany() {
        companyListeners.forEach { it.remove() }
        companyListeners.clear()
        menuItems = null; menuCats = null
    }

    private fun applySettings(s: DocumentSnapshot) {
        prefs().edit()
            .putString("lang", s.getString("lang") ?: "en")
            .putString("currency", s.getString("currency") ?: "AUD")
            .putBoolean("food_on", s.getBoolean("foodOn") != false)
            .putBoolean("buy_time_on", s.getBoolean("buyTimeOn") != false)
            .putBoolean("order_at_counter", s.getBoolean("orderAtCounter") == true)
            .apply()
        bump()
    }

    /** Applies the menu once both items and categories have arrived, one apply at a time. */
    private fun applyMenuLater() {
        val items = menuItems ?: return
        val cats = menuCats ?: return
        scope.launch { menuLock.withLock { applyAll(items, cats) } }
    }

    /**
     * Replaces the local menu with the company's: categories and items in their "sort" order
     * (CloudApplyMenuComparator), items of unknown categories left out. The sortOrder keeps the
     * categories' order for MenuRepository. Age-checked item ids are kept for isAgeCheck.
     */
    suspend fun applyMenu(items: List<DocumentSnapshot>, cats: List<DocumentSnapshot>) {
        val sortedCats = cats.sortedWith(CloudApplyMenuComparator())
        val catIndex = sortedCats.withIndex().associate { (i, c) -> c.id to i }
        val rows = items.sortedWith(CloudApplyMenuComparator()).mapIndexedNotNull { i, d ->
            val ci = catIndex[d.getString("category")] ?: return@mapIndexedNotNull null
            MenuItemEntity(
                id = i + 1,
                category = sortedCats[ci].getString("name") ?: "",
                name = d.getString("name") ?: "",
                description = d.getString("description") ?: "",
                priceCents = (num(d.get("price"), 0.0) * 100).roundToInt(),
                isAvailable = d.getBoolean("available") != false,
                sortOrder = ci * 10_000 + i,
                imageUrl = d.getString("imageUrl") ?: "",
                isSupercharged = d.getBoolean("supercharged") == true,
                modifiers = d.getString("modifiers") ?: "",
                docId = d.id,
            )
        }
        prefs().edit().putStringSet("age_check", items.filter { it.getBoolean("ageCheck") == true }.map { it.id }.toSet()).apply()
        KioskDatabase.get(app).dao().replaceMenu(rows)
        bump()
    }

    private fun applyAds(docs: List<DocumentSnapshot>) {
        _ads.value = docs.map { d ->
            Ad(
                id = d.id,
                brand = d.getString("brand") ?: "",
                headline = d.getString("headline") ?: "",
                headlines = (d.get("headlines") as? Map<*, *>)?.entries
                    ?.associate { it.key.toString() to it.value.toString() } ?: emptyMap(),
                placements = (d.get("placements") as? List<*>)?.map { it.toString() } ?: emptyList(),
                seconds = num(d.get("seconds"), 10.0).toInt(),
                sort = num(d.get("sort"), 0.0),
            )
        }.sortedWith(CloudApplyAdsComparator())
        bump()
    }

    fun adHeadline(ad: Ad): String = ad.headlines[lang()] ?: ad.headline

    private fun bump() = _version.update { it + 1 }

    /** A number field as Double: numbers as they are, numeric text parsed, anything else [default]. */
    fun num(value: Any?, default: Double): Double =
        (value as? Number)?.toDouble() ?: (value as? String)?.toDoubleOrNull() ?: default

    // ── Heartbeat and crash upload ────────────────────────────────────────

    /** Sends queued orders, merges the heartbeat into devices/{uid} and starts the crash upload. */
    fun beat() {
        scope.launch {
            val uid = auth.currentUser?.uid ?: return@launch
            if (!isOnline()) return@launch
            sendQueuedOrders()
            val appVersion = runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull() ?: ""
            runCatching {
                db.collection("devices").document(uid).set(mapOf(
                    "lastSeen" to FieldValue.serverTimestamp(),
                    "companyId" to companyId,
                    "tableId" to tableId,
                    "state" to state.value.name,
                    "specs" to DeviceSpecs.read(app),
                    "lastCrash" to CrashGuard.pending(app, appVersion),
                ), SetOptions.merge()).await()
            }.onFailure { lastError = it.message }
            sendNextCrash(uid)
        }
    }

    /** Uploads the oldest queued crash; SendNextCrashCallback dequeues it and calls this again. */
    fun sendNextCrash(uid: String) {
        val item = CrashGuard.queued(app).firstOrNull() ?: return
        val localId = item["localId"] as Long
        db.collection("devices").document(uid).collection("crashes").document(localId.toString())
            .set(item + mapOf("companyId" to companyId, "tableId" to tableId))
            .addOnSuccessListener(SendNextCrashCallback(localId, uid))
    }

    // ── Orders ────────────────────────────────────────────────────────────

    /** null when sent, "queued" when offline (kept until a heartbeat finds the network), else the error. */
    suspend fun placeOrder(data: Map<String, Any?>): String? {
        if (!isOnline()) {
            synchronized(queuedOrders) { queuedOrders += data }
            return "queued"
        }
        return sendOrder(data)
    }

    private suspend fun sendOrder(data: Map<String, Any?>): String? {
        val cid = companyId ?: return "This table is not linked to a company"
        val tid = tableId ?: return "This table has no table id"
        return try {
            addOrder(table(cid, tid), data + mapOf("tableId" to tid, "tableName" to tableName()))
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }

    private fun table(cid: String, tid: String) = db.collection("companies").document(cid).collection("tables").document(tid)

    /** The table's orders as the cloud holds them (for the admin's food stats); none when unlinked or offline. */
    suspend fun orders(): List<DocumentSnapshot> {
        val cid = companyId ?: return emptyList()
        val tid = tableId ?: return emptyList()
        if (!isOnline()) return emptyList()
        return runCatching { table(cid, tid).collection("orders").get().await().documents }.getOrDefault(emptyList())
    }

    private suspend fun sendQueuedOrders() {
        val orders = synchronized(queuedOrders) { queuedOrders.toList().also { queuedOrders.clear() } }
        for (o in orders) if (sendOrder(o) != null) synchronized(queuedOrders) { queuedOrders += o }
    }

    // ── What the screens read ─────────────────────────────────────────────

    fun isActive() = state.value == State.ACTIVE

    fun isPaired() = companyId != null

    /** The dashboard marks a device as a tablet (rather than a table) in its link document. */
    fun isTablet() = prefs().getBoolean("tablet", false)

    /** True when the active network has internet. */
    fun isOnline(): Boolean = try {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (_: Exception) { false }

    fun lang(): String = prefs().getString("lang", null) ?: "en"

    fun currency(): String = prefs().getString("currency", null) ?: "AUD"

    fun tableName(): String = prefs().getString("table_name", null) ?: ""

    fun foodOn() = prefs().getBoolean("food_on", true)

    fun buyTimeOn() = prefs().getBoolean("buy_time_on", true)

    fun orderAtCounter() = prefs().getBoolean("order_at_counter", false)

    fun isAgeCheck(docId: String) = docId in (prefs().getStringSet("age_check", null) ?: emptySet())

    /** The place-order button: "ORDER AT THE COUNTER" and dimmed when orders go over the counter. */
    fun styleOrderButton(view: TextView) {
        val counter = orderAtCounter()
        view.text = L.t(if (counter) "ORDER AT THE COUNTER" else "PLACE ORDER")
        view.alpha = if (counter) 0.5f else 1f
    }
}
