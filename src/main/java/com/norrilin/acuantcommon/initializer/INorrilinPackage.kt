/*
 * Contract for a package that is set up from the shared credential and reports the outcome through
 * the given callback.
 */
package com.norrilin.acuantcommon.initializer

import android.content.Context
import com.norrilin.acuantcommon.model.Credential

/**
 * A package that the loader initializes with the process-wide credential.
 */
interface INorrilinPackage {
    fun initialize(credential: Credential, context: Context, callback: INorrilinPackageCallback)
}
