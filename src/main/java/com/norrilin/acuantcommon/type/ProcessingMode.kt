/*
 * Read from the shared Authorizations; DataCapture is the default.
 */
package com.norrilin.acuantcommon.type

/**
 * Authentication keeps the source resolution of a crop; DataCapture scales it down to 300 dpi.
 */
enum class ProcessingMode {
    Authentication,
    DataCapture
}
