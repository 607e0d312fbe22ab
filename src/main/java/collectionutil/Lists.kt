package collectionutil

/**
 * List helpers.
 */
abstract class Lists {
    companion object {
        @JvmStatic
        fun of(vararg elements: Any?): List<Any?> = elements.toList()
    }
}
