package functions

/**
 * Maps a value to another.
 */
fun interface ValueFunction {
    /**
     * Input and output may be null; each implementation decides how.
     */
    fun convert(value: Any?): Any?
}
