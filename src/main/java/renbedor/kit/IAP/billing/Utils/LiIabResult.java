package renbedor.kit.IAP.billing.Utils;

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
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "LiIabResult: " + message + " (response " + response + ")";
    }
}
