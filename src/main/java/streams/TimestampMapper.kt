package streams

/**
 * Maps a frame timestamp to another time base.
 */
fun interface TimestampMapper {
    /**
     * timestamp may be null; a mapper adding 1 turns 42 into 43.
     */
    fun map(timestamp: Long?): Any?
}
