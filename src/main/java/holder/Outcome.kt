package holder

/** What a chain link makes of a request: the request itself is handed on as [Request]. */
sealed class Outcome {
    /**
     * Carries the request on unchanged, and value may be null.
     */
    class Request(val value: Any?) : Outcome()
}

/** The channel a link sends on is the shared holder. */
typealias Channel = SharedHolder
