package com.norrilin.acuantimagepreparation.service;

/**This interface is used to deliver the results using the callback from initialization**/
@Deprecated
public interface InitializationListener {
    /**
     * Receives the outcome of initialization as an acuantcommon Error.
     */
    @Deprecated
    void initializationFinished(com.norrilin.acuantcommon.model.Error error);
}
