/*
 * Checks media uploads from queue to completion. A file is uploaded, processed by the backend,
 * attached to the patrol and marked completed. A processing error fails the upload with the
 * server's message. A partial copy from a content URI isn't kept. A visit accepts at most ten
 * files. A missing file fails permanently.
 */
package com.elmevex

import android.net.Uri
import com.elmevex.sync.MediaFileUtils
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.SequenceInputStream

class MediaUploadTest : ModuleTestBase() {
  /**
   * Returns the new upload's id, or null when the upload is refused.
   */
  private fun queuePhoto(uri: String, visitId: String = "v1") =
    module.queueMediaUpload(uri, "photo", "p1", "org", "grp", "c1", visitId, "Gate")

  @Test
  fun photoIsUploadedAttachedAndCompleted() {
    // Replaces the token the backend issued, so the upload starts with a token the backend didn't
    // issue.
    appMmkv.encode("auth.access_token", "expired")
    module.startPatrolMode("p1")
    val file = File(app.cacheDir, "photo.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
    val uploadId = queuePhoto("file://${file.path}")!!

    module.processMediaQueue()
    host.idleUntil { events("onMediaUploadComplete").isNotEmpty() }
    val status = JsonParser.parseString(module.getMediaUploadStatus(uploadId)).asJsonObject
    assertEquals("completed", status.get("status").asString)
    val attached = backend.patrol("p1").getAsJsonArray("files")[0].asJsonObject
    assertEquals(status.get("fileId").asString, attached.get("fileId").asString)
    assertTrue(events("onMediaUploadProgress").isNotEmpty())
    // The one completed upload is removed.
    assertEquals(1.0, module.clearCompletedMediaUploads(), 0.0)
    assertNoConnectionHeld()
  }

  @Test
  fun processingFailureEndsPollingWithTheServersError() {
    backend.processingError = "Unsupported codec"
    val file = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
    queuePhoto("file://${file.path}")

    module.processMediaQueue()
    host.idleUntil { events("onMediaUploadFailed").isNotEmpty() }
    assertTrue(events("onMediaUploadFailed").single().getString("error")!!.contains("Unsupported codec"))
  }

  @Test
  fun aCopyThatFailsPartwayIsNotTakenForACachedFile() {
    val uri = "content://media/external/images/1"
    val broken = object : java.io.InputStream() { override fun read(): Int = throw IOException("disk error") }
    // The stream yields 1024 bytes and then throws, so the copy breaks partway.
    shadowOf(app.contentResolver).registerInputStream(Uri.parse(uri), SequenceInputStream(ByteArrayInputStream(ByteArray(1024)), broken))
    val files = MediaFileUtils(app, app.contentResolver)
    assertNull(files.getFileFromUri(uri))

    shadowOf(app.contentResolver).registerInputStream(Uri.parse(uri), ByteArrayInputStream(ByteArray(4096)))
    // The same URI now copies in full: 4096 bytes, not the 1024 left by the failed attempt.
    assertEquals(4096L, files.getFileFromUri(uri)!!.length())
  }

  @Test
  fun aVisitTakesTenFilesAtMost() {
    repeat(10) { assertNotNull(queuePhoto("file:///photo$it.jpg")) }
    assertNull(queuePhoto("file:///photo10.jpg"))
    // The limit counts per visit, not per file name: photo10 is accepted for v2.
    assertNotNull(queuePhoto("file:///photo10.jpg", visitId = "v2"))
  }

  @Test
  fun missingFileFailsForGood() {
    val uploadId = queuePhoto("file:///nowhere/photo.jpg")!!
    module.processMediaQueue()
    host.idleUntil { events("onMediaUploadFailed").isNotEmpty() }
    assertTrue(events("onMediaUploadFailed").single().getBoolean("permanent"))
    // A permanently failed upload no longer has a status.
    assertNull(module.getMediaUploadStatus(uploadId))
  }
}
