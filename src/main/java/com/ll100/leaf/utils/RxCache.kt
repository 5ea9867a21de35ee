package com.ll100.leaf.utils

import app.storage.f_2
import com.google.gson.reflect.TypeToken
import d.a.e_2
import org.joda.time.DateTime
import org.joda.time.Days
import java.lang.reflect.Type
import java.util.LinkedList

class RxCache<T>(private val storage: f_2, key: String, rawType: Type, private val expireDays: Int) {
    private var capacity = 5

    // In-memory copy of the cached values; every put writes the whole map back to storage
    var memory: BoundedMap<T>? = null
        private set

    var defaultAction: (() -> e_2<T>)? = null

    constructor(storage: f_2, key: String, token: TypeToken<T>, expireDays: Int): this(storage, key, token.rawType, expireDays) {}

    val storedList = storage.a<LinkedList<CacheEntry<T>>>(
        key,
        GsonConverter(
            ParameterizedTypeImpl(
                LinkedList::class.java,
                ParameterizedTypeImpl(CacheEntry::class.java, rawType)
            )
        )
    )

    /**
     * Synchronized so two callers cannot both build the map and lose entries.
     */
    @Synchronized
    private fun ensureLoaded() {
        if (memory == null) {
            // Stored entries are loaded once, in list order, into a map that holds at most five.
            memory = BoundedMap(capacity)
            storedList.a()?.forEach {
                memory!![it.key] = it.value
            }
        }
    }

    fun getOrRequestDefault(): e_2<T> {
        return getCachedOrRequest("DEFAULT", null)
    }

    fun requestDefault(): e_2<T> {
        return requestAndCache("DEFAULT", null)
    }

    fun clear() {
        ensureLoaded()
        // Only the memory copy is cleared; storage keeps its entries until the next putValue.
        memory!!.clear()
    }

    fun getOrRequest(useCache: Boolean, key: String = "DEFAULT", function: (() -> e_2<T>)? = null): e_2<T> {
        if (useCache) {
            return getCachedOrRequest(key, function)
        } else {
            return requestAndCache(key, function)
        }
    }

    fun getCachedOrRequest(key: String, function: (() -> e_2<T>)?): e_2<T> {
        val entry = findEntry(key)
        val value = entry?.value
        if (entry != null && value != null) {
            val days = Days.daysBetween(DateTime(entry.date), DateTime.now())
            // Expired entries are refreshed; if the request fails the stale value is emitted instead
            if (days.days > expireDays) {
                return requestAndCache(key, function)
                    .d(ErrorFallback(value))
            } else {
                return e_2.c(value)
            }
        } else {
            return requestAndCache(key, function)
        }
    }

    fun getCachedValue(key: String): T? {
        return findEntry(key)?.value
    }

    fun requestAndCache(key: String, function: (() -> e_2<T>)?): e_2<T> {
        // With no function given, defaultAction must be set or this throws; each emitted value is
        // cached under the key.
        return (function ?: defaultAction!!).invoke().b(d.a.p.d_2<T> { putValue(key, it) })
    }

    fun putValue(key: String, value: T) {
        ensureLoaded()
        memory!![key] = value

        // The whole map is rewritten as a list, so storage keeps at most the map's capacity of
        // entries.
        storage.a {
            val list = LinkedList<CacheEntry<T>>()
            for (entry in memory!!.entries) {
                list.add(CacheEntry(entry.key.toString(), entry.value))
            }
            storedList.a(list)
        }
    }
    fun findEntry(key: String): CacheEntry<T>? {
        // Lookups read the stored list, not the memory map, so a value is seen only after putValue
        // has written it back.
        return storedList.a()?.firstOrNull { it.key == key }
    }

    private class ErrorFallback<V>(private val value: V): d.a.p.h_2<Throwable, d.a.h_2<out V>> {
        override fun apply(it: Throwable): e_2<V> {
            return e_2.c(value)
        }
    }
}
