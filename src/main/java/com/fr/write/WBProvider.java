package com.fr.write;

import com.fr.data.VerifyResult;

/**
 * A data-entry sheet: submitted through its rows and checked by its verify rules.
 */
public interface WBProvider extends DMLReport {

    VerifyResult[] checkVerifiers();
}
