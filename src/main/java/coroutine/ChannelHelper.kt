package coroutine

/**
 * Helper of producer channels; ProducerAwaitClose holds one.
 */
public class ChannelHelper
