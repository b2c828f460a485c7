package holder

/**
 * One node in a chain of links.
 */
interface ChainLink {

    /**
     * Inspect the request and return the resulting outcome.
     *
     * @param request    The request handed to this link
     * @param mandatory  Flag passed along with the request
     */
    fun open(request: Outcome.Request, mandatory: Boolean): Outcome

    /**
     * Attach the channel that follows this link. Does nothing by default.
     */
    fun setNext(next: Channel) {}

    /**
     * Required on every link, unlike setNext and release, which have empty defaults. Chain code
     * can read it without any null check.
     */
    val channel: Channel

    /**
     * Release any resources this link holds. Does nothing by default.
     */
    fun release() {}
}
