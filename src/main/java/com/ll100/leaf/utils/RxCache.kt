/*
 * Caches values of type T under string keys. They are persisted through a Storage property as a
 * Gson-serialized list of CacheEntry items, with an in-memory BoundedMap loaded lazily from that
 * list. Lookups read the stored list, while writes update the memory map and then rewrite the
 * whole stored list from it. Missing or expired values are fetched with a caller-supplied function
 * or defaultAction, and every emitted value is cached.
 */
package com.ll100.leaf.utils

import app.storage.Storage
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import org.joda.time.DateTime
import org.joda.time.Days
import java.lang.reflect.Type
import java.util.LinkedList

class RxCache<T>(private val storage: Storage, key: String, rawType: Type, private val expireDays: Int) {
    private var capacity = 5

    // In-memory copy of the cached values; every put writes the whole map back to storage
    var memory: BoundedMap<T>? = null
        private set

    /**
     * Used by requestAndCache when no function is passed, which is always the case for the
     * DEFAULT-key helpers.
     */
    var defaultAction: (() -> Observable<T>)? = null

    constructor(storage: Storage, key: String, token: TypeToken<T>, expireDays: Int): this(storage, key, token.rawType, expireDays) {}

    /**
     * The nested parameterized type lets Gson rebuild each CacheEntry's value as rawType.
     */
    val storedList = storage.property<LinkedList<CacheEntry<T>>>(
        key,
        GsonConverter(
            ParameterizedTypeImpl(
                LinkedList::class.java,
                ParameterizedTypeImpl(CacheEntry::class.java, rawType)
            )
        )
    )

    /**
     * Synchronized so that concurrent first calls build the map only once.
     */
    @Synchronized
    private fun ensureLoaded() {
        if (memory == null) {
            memory = BoundedMap(capacity)
            storedList.get()?.forEach {
                memory!![it.key] = it.value
            }
        }
    }

    fun getOrRequestDefault(): Observable<T> {
        return getCachedOrRequest("DEFAULT", null)
    }

    fun requestDefault(): Observable<T> {
        return requestAndCache("DEFAULT", null)
    }

    /**
     * Empties only the memory map; the stored list keeps its entries until the next putValue
     * rewrites it from the map.
     */
    fun clear() {
        ensureLoaded()
        memory!!.clear()
    }

    fun getOrRequest(useCache: Boolean, key: String = "DEFAULT", function: (() -> Observable<T>)? = null): Observable<T> {
        if (useCache) {
            return getCachedOrRequest(key, function)
        } else {
            return requestAndCache(key, function)
        }
    }

    fun getCachedOrRequest(key: String, function: (() -> Observable<T>)?): Observable<T> {
        val entry = findEntry(key)
        val value = entry?.value
        if (entry != null && value != null) {
            // Counts whole days: with expireDays 7, an entry 8 days old is refreshed, while one 7
            // days old is served as is.
            val days = Days.daysBetween(DateTime(entry.date), DateTime.now())
            // Expired entries are refreshed; if the request fails the stale value is emitted instead
            if (days.days > expireDays) {
                return requestAndCache(key, function)
                    .onErrorResumeNext(ErrorFallback(value))
            } else {
                return Observable.just(value)
            }
        } else {
            return requestAndCache(key, function)
        }
    }

    fun getCachedValue(key: String): T? {
        return findEntry(key)?.value
    }

    fun requestAndCache(key: String, function: (() -> Observable<T>)?): Observable<T> {
        // Throws if both function and defaultAction are null. Each emitted item is stored under
        // key, so when several are emitted the last one stays.
        return (function ?: defaultAction!!).invoke().doOnNext(Consumer<T> { putValue(key, it) })
    }

    fun putValue(key: String, value: T) {
        ensureLoaded()
        memory!![key] = value

        storage.transaction {
            val list = LinkedList<CacheEntry<T>>()
            for (entry in memory!!.entries) {
                list.add(CacheEntry(entry.key.toString(), entry.value))
            }
            storedList.set(list)
        }
    }
    /**
     * Reads the stored list rather than the memory map, so it sees what the last putValue wrote.
     */
    fun findEntry(key: String): CacheEntry<T>? {
        return storedList.get()?.firstOrNull { it.key == key }
    }

    /**
     * Replaces any error with the stale value, so the caller still gets one item.
     */
    private class ErrorFallback<V>(private val value: V): Function<Throwable, ObservableSource<out V>> {
        override fun apply(it: Throwable): Observable<V> {
            return Observable.just(value)
        }
    }
}
