/*
 * Base activity that connects each screen to the app-wide services. onCreate takes the analytics
 * tracker and attaches a Bucket chosen from the launching intent. onSaveInstanceState writes that
 * bucket to the database, and finish asks the bucket manager to remove it. Rx subscriptions added
 * to disposables are disposed in onDestroy, before the tracker is flushed.
 */
package com.ll100.leaf.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.ll100.leaf.account2.AnalyticsAccountListener
import com.ll100.leaf.client.ApiClient
import com.ll100.leaf.client.ResponseRequest
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

open class BaseActivity2 : AppCompatActivity() {

    lateinit var mixpanelTracker: AnalyticsAccountListener

    /**
     * Set in onCreate, so finish or onSaveInstanceState running before onCreate would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var bucket: Bucket

    val disposables = CompositeDisposable()


    companion object {
        init {
            // Runs once, when the class is first loaded, so vector drawables can be inflated from
            // resources in every subclass.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    val app: AppComponent get() = application as AppComponent

    val bucketManager get() = app.bucketManager

    val client: ApiClient get() = app.sessionClient

    fun <T> request(request: ResponseRequest<T>): Observable<T> {
        return client.execute(request)
    }

    override fun finish() {
        // Only finish removes the bucket, so a recreation that does not call finish, such as a
        // configuration change, keeps its data.
        bucketManager.removeBucket(bucket)

        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.mixpanelTracker = app.mixpanelTracker

        app.component.smallCoinClient

        this.bucket = bucketManager.getBucket(this.intent)
    }

    override fun onDestroy() {
        disposables.dispose()

        mixpanelTracker.flush()

        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Writes the in-memory values to the database so that a recreated activity can read them
        // back through load.
        bucket.flush()

        super.onSaveInstanceState(outState)
    }
}
