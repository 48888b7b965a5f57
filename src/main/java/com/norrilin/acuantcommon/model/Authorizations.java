/*
 * Holds the subscription flags and the processing mode that cropping reads. A new instance starts
 * in DataCapture with every flag false.
 */
package com.norrilin.acuantcommon.model;

import com.norrilin.acuantcommon.type.ProcessingMode;

/**
 * What the subscription allows; the processing mode decides how documents are cropped.
 */
public class Authorizations {
    /**
     * DataCapture is the default, so a fresh instance scales crops finer than 300 dpi down. The
     * tests reset to a fresh instance before each case for this reason.
     */
    private ProcessingMode processingMode = ProcessingMode.DataCapture;
    private boolean accountStatus;
    private boolean licenseKeyActivated;
    private boolean nfcReadingAllowed;

    public ProcessingMode getProcessingMode() { return processingMode; }
    public void setDocumentProcessingMode(ProcessingMode processingMode) { this.processingMode = processingMode; }

    public boolean isAccountStatus() { return accountStatus; }
    public void setAccountStatus(boolean accountStatus) { this.accountStatus = accountStatus; }

    public boolean isLicenseKeyActivated() { return licenseKeyActivated; }
    public void setLicenseKeyActivated(boolean licenseKeyActivated) { this.licenseKeyActivated = licenseKeyActivated; }

    public void setNfcReadingAllowed(boolean nfcReadingAllowed) { this.nfcReadingAllowed = nfcReadingAllowed; }
}
