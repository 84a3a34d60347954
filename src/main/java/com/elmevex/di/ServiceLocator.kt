/*
 * Holds one process-wide set of shared services, built from the application context and two MMKV
 * stores. init must run before getInstance; later init calls return the existing instance and
 * ignore their arguments. Each service is created lazily on first access, and all of them share
 * one Gson.
 */
package com.elmevex.di

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.tencent.mmkv.MMKV
import com.elmevex.shared.HttpClientConfig
import com.elmevex.shared.PatrolHttpClient
import com.elmevex.shared.QueueStorage
import com.elmevex.shared.TokenManager

/**
 * Simple service locator for Android.
 */
internal class ServiceLocator private constructor(
    val applicationContext: Context,
    val patrolSyncStorage: MMKV,
    val defaultStorage: MMKV
) {
    val gson: Gson by lazy {
        // serializeNulls keeps null fields in the JSON written by every service built here.
        GsonBuilder().serializeNulls().create()
    }

    val tokenManager: TokenManager by lazy {
        // This uses PatrolHttpClient.sharedClient, not the foreground or background clients below,
        // which themselves depend on this token manager.
        TokenManager(defaultStorage, PatrolHttpClient.sharedClient, gson)
    }

    val queueStorage: QueueStorage by lazy {
        QueueStorage(patrolSyncStorage, gson)
    }

    val foregroundHttpClient: PatrolHttpClient by lazy {
        PatrolHttpClient(tokenManager, gson, HttpClientConfig.FOREGROUND)
    }

    val backgroundHttpClient: PatrolHttpClient by lazy {
        PatrolHttpClient(tokenManager, gson, HttpClientConfig.BACKGROUND)
    }

    companion object {
        @Volatile
        private var instance: ServiceLocator? = null

        fun getInstance(): ServiceLocator {
            return instance ?: throw IllegalStateException(
                "ServiceLocator not initialized. Call init() first."
            )
        }

        fun init(
            context: Context,
            patrolSyncMmkv: MMKV,
            defaultMmkv: MMKV
        ): ServiceLocator {
            // The volatile read skips the lock once an instance is set. The second check inside
            // the lock stops two racing threads from each building one.
            return instance ?: synchronized(this) {
                instance ?: ServiceLocator(
                    context.applicationContext,
                    patrolSyncMmkv,
                    defaultMmkv
                ).also { instance = it }
            }
        }

        val isInitialized: Boolean get() = instance != null

        internal fun reset() {
            // After reset, getInstance throws until init runs again.
            instance = null
        }
    }
}
