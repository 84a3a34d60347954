package com.elmevex.sync

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * OkHttp RequestBody wrapper that reports upload progress by counting bytes.
 *
 * @param contentLength Total file size in bytes
 * @param onProgress Callback invoked after each write: (bytesWritten: Long, contentLength: Long)
 */
class ProgressRequestBody(
    private val delegate: RequestBody,
    private val contentLength: Long,
    private val onProgress: (bytesWritten: Long, contentLength: Long) -> Unit
) : RequestBody() {

    /**
     * The length given by the caller is reported as-is, not taken from the delegate, so a wrong
     * value also skews progress.
     */
    override fun contentLength(): Long = contentLength

    override fun contentType(): MediaType? = delegate.contentType()

    override fun writeTo(sink: BufferedSink) {
        // Sink wrapper that counts bytes as they are written
        val countingSink = object : ForwardingSink(sink) {
            private var bytesWritten = 0L

            // The count goes up only after the delegate write succeeds, so progress never includes
            // bytes that failed to send.
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                bytesWritten += byteCount
                onProgress(bytesWritten, contentLength)
            }
        }
        // Buffering over the counting sink makes progress fire per flushed segment rather than per
        // small write from the delegate.
        val bufferedSink = countingSink.buffer()
        delegate.writeTo(bufferedSink)
        // Without this flush the last buffered bytes would never reach the counting sink, and
        // progress would stop short of the total.
        bufferedSink.flush()
    }
}
