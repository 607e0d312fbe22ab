/*
 * Checks under Robolectric that MainHandler.createHandler binds to the given looper and marks the
 * messages it sends as asynchronous.
 */
package mainthread

import android.os.Looper
import android.os.Message
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainHandlerTest {
    @Test
    fun createHandlerPostsAsynchronousMessagesToTheLooper() {
        val handler = MainHandler.createHandler(Looper.getMainLooper())
        val message = Message.obtain()
        // The async flag is applied when the handler sends the message, so sending must come
        // before the check.
        handler.sendMessage(message)
        assertSame(Looper.getMainLooper(), handler.looper)
        assertTrue(message.isAsynchronous)
    }
}
