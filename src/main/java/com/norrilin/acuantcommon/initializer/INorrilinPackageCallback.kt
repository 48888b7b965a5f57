/*
 * Receives the outcome of one package's initialization: success, or failure with its errors.
 */
package com.norrilin.acuantcommon.initializer

import com.norrilin.acuantcommon.model.Error

/**
 * Hears whether a package initialized.
 */
interface INorrilinPackageCallback {
    fun onInitializeSuccess()
    fun onInitializeFailed(errors: List<Error>)
}
