package holder

/**
 * Simple class name of this link, or null when the class has none (e.g. anonymous classes).
 */
fun ChainLink.simpleName(): String? = this::class.simpleName
