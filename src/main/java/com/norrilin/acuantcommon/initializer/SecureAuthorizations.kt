package com.norrilin.acuantcommon.initializer

/**
 * Grants that the package loader hands to each package: basicAuth opens the general calls,
 * ozoneAuth or chipExtract the MRZ and threshold calls.
 */
class SecureAuthorizations(val chipExtract: Boolean, val ozoneAuth: Boolean, val basicAuth: Boolean)
