/*
 * Maps the inherited numeric response code to SGateway.ResultCode. setResultCode and getResultCode
 * read and write that same inherited value.
 */
package com.obvetia.aims.core.obvetia.infrastructure.contract;

import com.obvetia.aims.core.infrastructure.contract.ResponseContract;
import com.obvetia.aims.core.obvetia.entity.SGateway;

public final class ResultContract extends ResponseContract {

    private static final long serialVersionUID = 1L;

    public SGateway.ResultCode getResultCode() {
        return SGateway.ResultCode.parseInt(this.getResponseCode());
    }

    public void setResultCode(int resultCode) {
        super.setResponseCode(resultCode);
    }

    @Override
    public String toString() {
        // Prints no field values, not even the result code.
        return "ResultContract()";
    }
}
