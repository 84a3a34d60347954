package app.store

import android.content.Context

/**
 * The app-wide store that ApplicationStoreFactory builds.
 */
interface Store

/**
 * A store over a Context.
 */
class ContextStore(val context: Context) : Store

/**
 * A caching store in front of another store.
 */
class CachingStore(val store: Store) : Store
