// Stand-in for Realm (io.realm), the mobile database, which is not served in a form that runs on
// the JVM: an in-memory database with only the members the app calls. Rows are kept by reference,
// like managed objects, so a setter called on a found object changes the stored row.
package io.realm

import android.content.Context
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * A handle on the default database. Every handle reads and writes the store that the latest
 * Realm.init opened, so a handle kept across inits sees the new, empty store.
 */
class Realm private constructor() {

    private var closed = false

    fun <E : RealmModel?> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        return RealmQuery(this, clazz)
    }

    /** Transactions do not nest: beginning one while one is open throws IllegalStateException. */
    fun beginTransaction() {
        checkOpen()
        val store = store()
        check(!store.inTransaction) { "A write transaction is already open on this Realm" }
        store.inTransaction = true
    }

    fun commitTransaction() {
        checkInTransaction()
        store().inTransaction = false
    }

    /** Runs the block inside a transaction; if it throws, the transaction is ended and the error passed on. */
    fun executeTransaction(transaction: (Realm) -> Unit) {
        beginTransaction()
        try {
            transaction(this)
        } catch (e: Throwable) {
            store().inTransaction = false
            throw e
        }
        commitTransaction()
    }

    fun insertOrUpdate(obj: RealmModel) {
        copyToRealmOrUpdate(obj)
    }

    /**
     * Stores the object, or, when a row has the same primary key, copies the object's stored
     * (not @Ignore) fields into that row. Returns the stored row.
     */
    fun <E : RealmModel> copyToRealmOrUpdate(obj: E): E {
        checkInTransaction()
        val rows = table(obj.javaClass)
        val fields = fieldsOf(obj.javaClass)
        val key = fields.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
        val existing = key?.let { k -> rows.firstOrNull { k.get(it) == k.get(obj) } }
        if (existing == null) {
            rows.add(obj)
            return obj
        }
        fields.filterNot { it.isAnnotationPresent(Ignore::class.java) }
            .forEach { it.set(existing, it.get(obj)) }
        @Suppress("UNCHECKED_CAST")
        return existing as E
    }

    /** A closed handle stays closed; using it again throws IllegalStateException. */
    fun close() {
        closed = true
    }

    internal fun table(clazz: Class<*>): MutableList<Any> = store().tables.getOrPut(clazz) { ArrayList() }

    internal fun checkInTransaction() {
        check(store().inTransaction) { "Realm data can only be changed inside a write transaction" }
    }

    private fun checkOpen() {
        check(!closed) { "This Realm has been closed" }
    }

    /** One default database: rows by class, and whether a write transaction is open on it. */
    private class Store {
        val tables = HashMap<Class<*>, MutableList<Any>>()
        var inTransaction = false
    }

    companion object {
        private var current: Store? = null

        /** Opens the context's default database afresh, replacing the one that was current. */
        fun init(context: Context) {
            current = Store()
        }

        fun getDefaultInstance(): Realm {
            store()
            return Realm()
        }

        private fun store(): Store = checkNotNull(current) { "Realm.init(context) has not been called" }
    }
}

/** Conditions on one class, evaluated against the current store by findFirst, findAll and max. */
class RealmQuery<E : RealmModel?> internal constructor(
    private val realm: Realm,
    private val clazz: Class<E>
) {
    private val conditions = ArrayList<(Any) -> Boolean>()

    fun equalTo(fieldName: String, value: Int?): RealmQuery<E> = where(fieldName) { it == value }

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = where(fieldName) { it == value }

    fun contains(fieldName: String, value: String, casing: Case): RealmQuery<E> = where(fieldName) {
        it is String && it.contains(value, ignoreCase = casing == Case.INSENSITIVE)
    }

    /** The largest value of a numeric field among the matching rows, or null when none match. */
    fun max(fieldName: String): Number? {
        val field = fieldOf(clazz, fieldName)
        return findAll().map { field.get(it) as Number }.maxByOrNull { it.toDouble() }
    }

    fun findFirst(): E? = findAll().firstOrNull()

    fun findAll(): RealmResults<E> = RealmResults(realm, clazz, conditions.toList(), null)

    private fun where(fieldName: String, test: (Any?) -> Boolean): RealmQuery<E> {
        val field = fieldOf(clazz, fieldName)
        conditions.add { row -> test(field.get(row)) }
        return this
    }
}

/**
 * The rows that match a query, in insertion order unless sorted. Like Realm's results it is live:
 * every read runs the query again, so rows added or deleted later show up. It cannot be changed
 * as a list.
 */
class RealmResults<E : RealmModel?> internal constructor(
    private val realm: Realm,
    private val clazz: Class<E>,
    private val conditions: List<(Any) -> Boolean>,
    private val order: Comparator<Any>?
) : AbstractList<E>() {

    override val size: Int get() = rows().size

    @Suppress("UNCHECKED_CAST")
    override fun get(index: Int): E = rows()[index] as E

    fun sort(fieldName: String, sortOrder: Sort): RealmResults<E> {
        val field = fieldOf(clazz, fieldName)
        val ascending = Comparator<Any> { a, b ->
            compareValues(field.get(a) as Comparable<*>?, field.get(b) as Comparable<*>?)
        }
        val order = if (sortOrder == Sort.ASCENDING) ascending else ascending.reversed()
        return RealmResults(realm, clazz, conditions, order)
    }

    /** Deletes the matching rows from the database; must run inside a transaction. */
    fun deleteAllFromRealm(): Boolean {
        realm.checkInTransaction()
        val doomed = rows()
        realm.table(clazz).removeAll { row -> doomed.any { it === row } }
        return doomed.isNotEmpty()
    }

    private fun rows(): List<Any> {
        val rows = realm.table(clazz).filter { row -> conditions.all { it(row) } }
        return if (order == null) rows else rows.sortedWith(order)
    }
}

/** Implemented by every class that Realm stores. */
interface RealmModel

/** The base class of the app's models. */
open class RealmObject : RealmModel

enum class Sort { ASCENDING, DESCENDING }

enum class Case { SENSITIVE, INSENSITIVE }

/** The instance fields of a class and its superclasses, made readable and writable. */
internal fun fieldsOf(clazz: Class<*>): List<Field> =
    generateSequence(clazz) { it.superclass }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }
        .toList()

internal fun fieldOf(clazz: Class<*>, name: String): Field =
    fieldsOf(clazz).firstOrNull { it.name == name }
        ?: throw IllegalArgumentException("${clazz.simpleName} has no field '$name'")
