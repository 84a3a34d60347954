/*
 * Builds a Store by wrapping a ContextStore, made from the application context, in a CachingStore.
 */
package app.store

import android.content.Context

object ApplicationStoreFactory {
    fun create(context: Context): Store = CachingStore(ContextStore(context.applicationContext))
}
