package mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

/**
 * Creates the main-thread [HandlerContext] and provides a factory for asynchronous [Handler]s.
 */
public abstract class MainHandler {
    public companion object {
        // Null when the handler context could not be created.
        private val mainContext: HandlerContext? =
            runCatching {
                HandlerContext(createHandler(Looper.getMainLooper()), invokeImmediately = false)
            }.getOrNull()

        /**
         * Creates an asynchronous [Handler] for [looper].
         *
         * @param looper looper the handler posts to
         * @return the new handler
         */
        @JvmStatic
        public fun createHandler(
            looper: Looper,
        ): Handler {
            // From API 28 the static Handler.createAsync factory exists; it is reached through
            // reflection here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                    .invoke(null, looper) as Handler
            }
            // Below API 28 the hidden (Looper, Callback, boolean) constructor is looked up
            // instead.
            val ctor: Constructor<Handler>
            try {
                ctor =
                    Handler::class
                        .java
                        .getDeclaredConstructor(
                            Looper::class.java,
                            Handler.Callback::class.java,
                            Boolean::class.javaPrimitiveType,
                        )
            } catch (ignored: NoSuchMethodException) {
                // Hidden constructor absent. Fall back to non-async constructor.
                return Handler(looper)
            }
            // The true argument asks for an asynchronous handler, whose messages are not held back
            // by sync barriers.
            return ctor.newInstance(looper, null, true)
        }

        @Volatile private var choreographer: Choreographer? = null
    }
}
