// Part of the billing stand-ins (billing is not rebuilt): an error that BillingConnector reports.
package billingmodels;

import billingtypes.ErrorType;

public class BillingResponse {
    private final ErrorType errorType;
    private final String message;

    public BillingResponse(ErrorType errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return errorType + ": " + message;
    }
}
