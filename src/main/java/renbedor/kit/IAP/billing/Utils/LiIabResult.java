package renbedor.kit.IAP.billing.Utils;

import com.android.vending.billing.InAppBillingService;

/**
 * The outcome of a billing operation: the billing service's response code and a message.
 */
public class LiIabResult {

    private final int response;
    private final String message;

    public LiIabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == InAppBillingService.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "LiIabResult: " + message + " (response " + response + ")";
    }
}
