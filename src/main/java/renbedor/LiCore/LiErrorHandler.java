/*
 * The SDK's checked exception, pairing a RenbedorResponse type with a message. The message is
 * stored both as the Exception message and in the public ErrorMessage field, and the cause may be
 * null. Callers such as getAppProfileSetting turn a non-OK response type into this exception.
 */
package renbedor.LiCore;

/**
 * The SDK's checked exception; its {@link RenbedorResponse} tells what went wrong.
 */
public class LiErrorHandler extends Exception {

    public enum RenbedorResponse {
        /**
         * Also used as the success code on responses, not only as an error kind.
         */
        RESPONSE_OK,
        RESPONSE_ERROR,
        RESPONSE_CONFLICT,
        MISSING_LOCATION_PERMISSION,
        SESSION_NOT_INITIALIZE,
        INPUT_VALUES_ERROR,
        SERVER_PURCHASE_VERIFICATION_FAILED,
        CONFIGURATION_ERROR,
        COMMUNICATION_ERROR,
        FACEBOOK_FAILED
    }

    private final RenbedorResponse errorType;
    public String ErrorMessage;

    public LiErrorHandler(RenbedorResponse errorType, String message) {
        this(errorType, message, null);
    }

    public LiErrorHandler(RenbedorResponse errorType, String message, Exception exception) {
        super(message, exception);
        this.errorType = errorType;
        this.ErrorMessage = message;
    }

    public RenbedorResponse getErrorType() {
        return errorType;
    }
}
