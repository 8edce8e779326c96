package com.fenvevo.merchant.Models;

import java.util.Date;
import java.util.List;

/**
 * The server's answer about the reader's firmware, as {"up_to_date": false, "files": [{...}]}; each
 * file is a {@link FirmwareFile}.
 */
public class FirmwareInfo {

    boolean mUpToDate;
    List<FirmwareFile> mFiles;

    public boolean isUpToDate() {
        return mUpToDate;
    }

    /**
     * The earliest date by which one of the files must be installed, or null when none is
     * mandatory.
     */
    public Date getMandatoryBy() {
        Date mandatoryBy = null;
        if (mFiles != null) {
            for (FirmwareFile file : mFiles) {
                Date fileMandatoryBy = file.getMandatoryBy();
                if (fileMandatoryBy != null && (mandatoryBy == null || fileMandatoryBy.before(mandatoryBy))) {
                    mandatoryBy = fileMandatoryBy;
                }
            }
        }
        return mandatoryBy;
    }
}
