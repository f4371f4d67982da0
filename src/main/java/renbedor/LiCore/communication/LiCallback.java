package renbedor.LiCore.communication;

/**
 * Callbacks an app registers for the server's answers.
 */
public class LiCallback {

    public interface LiCallbackConflict {
        /**
         * Called when the server refused a request with CONFLICT; the local figures were set to the server's.
         */
        void onConflict(LiRequestConst.RequestAction action, String message);
    }
}
