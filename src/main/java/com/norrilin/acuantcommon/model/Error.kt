package com.norrilin.acuantcommon.model

/**
 * An error code with an optional description, as the listeners and callbacks report it.
 */
class Error @JvmOverloads constructor(var errorCode: Int, var errorDescription: String? = null)
