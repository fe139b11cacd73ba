package com.bririria.quartz.nip01Core.signers

/** Why a signer did not sign (or decrypt). */
sealed class SignerExceptions(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /** The login has no private key. */
    class ReadOnlyException : SignerExceptions("This login can't sign: it has no private key")

    /** The user turned the request down in the signer. */
    class ManuallyUnauthorizedException(
        message: String = "The user rejected the request",
    ) : SignerExceptions(message)

    /** The signer did not answer in time. */
    class TimedOutException(
        message: String = "The signer did not answer in time",
    ) : SignerExceptions(message)

    /** The signer answered, but could not do what was asked. */
    class CouldNotPerformException(
        message: String,
        cause: Throwable? = null,
    ) : SignerExceptions(message, cause)
}
