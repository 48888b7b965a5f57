/*
 * Initializes image preparation from the credential's secure authorizations and reports success or
 * failure through the callback.
 */
package com.norrilin.acuantimagepreparation.initializer

import android.content.Context
import com.norrilin.acuantcommon.initializer.INorrilinPackage
import com.norrilin.acuantcommon.initializer.INorrilinPackageCallback
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantimagepreparation.NorrilinImagePreparation

internal class ImageProcessorInitializer : INorrilinPackage {
    override fun initialize(
        credential: Credential,
        context: Context,
        callback: INorrilinPackageCallback
    ) {
        // Only whether secure authorizations are null decides the outcome; their contents are not
        // inspected here.
        if (credential.secureAuthorizations != null) {
            NorrilinImagePreparation.init(credential.secureAuthorizations)
            callback.onInitializeSuccess()
        } else {
            // A null value yields one error with code -1, and init is never called.
            callback.onInitializeFailed(listOf(Error(-1, "Invalid credentials")))
        }
    }
}
