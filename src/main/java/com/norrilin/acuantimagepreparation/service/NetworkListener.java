/*
 * Receives the status code and body or error text of a request.
 */
package com.norrilin.acuantimagepreparation.service;

@Deprecated
public interface NetworkListener {
    @Deprecated
    void networkRequestCompleted(String responseText, int responseCode);
}
