package pigeon

import keyevents.KeyResponseHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import pigeonapi.InstanceMessageHandler
import pigeonapi.InstanceRequest
import pigeonapi.NewInstanceRequest
import pigeonapi.PigeonError
import pigeonapi.ProxyApiRegistrar
import pigeonapi.StrongReferenceRemoval

@RunWith(RobolectricTestRunner::class)
class MessageCallbackTest {
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag)

    @Test
    fun dartCreatedInstanceIsKeptOnceUnderItsIdentifier() {
        val replies = ArrayList<Any?>()
        val handler = MessageCallback(0, InstanceMessageHandler(ProxyApiRegistrar()))
        handler.onMessage(listOf(7L)) { replies.add(it) }
        handler.onMessage(listOf(7L)) { replies.add(it) }
        assertEquals(listOf(null), replies[0])
        val error = replies[1] as List<*>
        assertEquals("IllegalArgumentException", error[0])
        assertEquals("java.lang.IllegalArgumentException: Identifier has already been added: 7", error[1])
        assertTrue((error[2] as String).startsWith("Cause: null, Stacktrace: java.lang.IllegalArgumentException"))
    }

    @Test
    fun keyEventReplyAnswersTheHandledFlag() {
        val answers = ArrayList<Boolean>()
        val reply = MessageCallback(9, MessageCallback(0, KeyResponseHandler { answers.add(it) }))
        reply.onReply(JSONObject("{\"handled\":true}"))
        reply.onReply(JSONObject())
        reply.onReply(null)
        assertEquals(listOf(true, false, false), answers)
        assertEquals(
            listOf("Unable to unpack JSON message: org.json.JSONException: No value for handled"),
            logs("KeyEventChannel").map { it.msg },
        )
    }

    @Test
    fun failedStrongReferenceRemovalIsLogged() {
        val reply = MessageCallback(19, StrongReferenceRemoval(5))
        reply.onReply(listOf(null))
        reply.onReply(listOf("code", "failed", null))
        reply.onReply("no list")
        assertEquals(
            List(2) { "Failed to remove Dart strong reference with identifier: 5" },
            logs("PigeonProxyApiRegistrar").map { it.msg },
        )
    }

    @Test
    fun newInstanceErrorsAreReportedForTheirApi() {
        MessageCallback(22, InstanceRequest(3)).onReply(listOf(null))
        MessageCallback(22, InstanceRequest(3)).onReply(listOf("code", "failed", null))
        MessageCallback(28, NewInstanceRequest(4)).onReply("no list")
        val logs = logs("PigeonProxyApiRegistrar")
        assertEquals(2, logs.size)
        assertTrue(logs[0].msg.contains("Camera: 3"))
        assertEquals("failed", (logs[0].throwable as PigeonError).errorMessage)
        assertTrue(logs[1].msg.contains("CameraInfo: 4"))
        assertEquals("channel-error", (logs[1].throwable as PigeonError).code)
    }
}
