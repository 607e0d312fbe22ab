package closing

/**
 * Block that runs when a wait for a close ends.
 */
public fun interface CloseBlock {
    /**
     * Runs once the wait ends, by close or by cancellation.
     */
    public fun run()
}
