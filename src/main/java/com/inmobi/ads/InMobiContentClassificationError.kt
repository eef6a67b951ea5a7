/*
 * Holds the failure sent to a content classifier listener as an error code and a message. The
 * companion's constants, 1 to 16, name the codes, and six of them are raised directly by
 * InMobiContentClassifier.
 */
package com.inmobi.ads

class InMobiContentClassificationError(
    val code: Int,
    val message: String
) {
    companion object {
        const val SDK_NOT_INITIALIZED = 1

        const val FEATURE_DISABLED = 2

        const val INVALID_INPUT = 3

        const val ML_BUSY = 4

        const val INVALID_STATE = 5

        const val APP_IN_BACKGROUND = 6

        const val LOCAL_MODEL_UNAVAILABLE = 7

        const val INFERENCE_TIMEOUT = 8

        const val INFERENCE_FAILED = 9

        const val INVALID_MODEL_OUTPUT = 10

        const val NO_INTEREST_FOUND = 11

        const val CANCELLED_BACKGROUND = 12

        const val INTERNAL_ERROR = 13

        const val QUEUE_TIMEOUT = 14

        const val UNSUPPORTED_OS = 15

        const val UNSUPPORTED_DEVICE = 16
    }
}
