/*
 * Holds the base address that the licence check calls; null until set.
 */
package com.norrilin.acuantcommon.model

/**
 * Base addresses of the services that the packages call.
 */
class Endpoints {
    var idEndpoint: String? = null
}
