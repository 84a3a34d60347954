/*
 * Tests session handling around token refresh: after invalidateSession, a visit with an expired
 * access token stays FAILED without a refresh until resetSessionState lets a retry sync it, and a
 * refused refresh raises onSessionExpired.
 */
package com.elmevex

import org.junit.Assert.assertEquals
import org.junit.Test

class SessionTest : ModuleTestBase() {
  @Test
  fun invalidatedSessionBlocksTokenRefreshUntilReset() {
    module.invalidateSession()
    appMmkv.encode("auth.access_token", "expired")
    visit()
    host.idleUntil { statuses() == listOf("FAILED") }
    // The refresh token is still refresh-1 because the backend replaces its refresh token on each
    // successful refresh, so no refresh took place.
    assertEquals("refresh-1", backend.refreshToken)

    module.resetSessionState()
    assertEquals(1.0, module.retryAllFailed("p1"), 0.0)
    host.idleUntil { statuses() == listOf("SYNCED") }
  }

  @Test
  fun refusedRefreshExpiresTheSession() {
    appMmkv.encode("auth.access_token", "expired")
    appMmkv.encode("auth.refresh_token", "revoked")
    visit()
    host.idleUntil { events("onSessionExpired").isNotEmpty() }
    assertEquals("refresh_token_expired", events("onSessionExpired").single().getString("reason"))
  }
}
