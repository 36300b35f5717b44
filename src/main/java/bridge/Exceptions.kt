package bridge

/**
 * Thrown by dispatch when a parameter is missing or has the wrong type. The message is the one
 * written to the pipeline logger.
 */
class InvalidParametersException(message: String) : Exception(message)

/**
 * Thrown by dispatch for a method name it does not offer.
 */
class UnknownMethodException : Exception()
