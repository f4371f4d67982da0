package renbedor.kit.Social;

import renbedor.LiCore.communication.LiRequestConst;

public class LiInitializerCallbacks {

    /**
     * Told of a logout and of the connection coming back; added with
     * {@code LiCoreManager.addLiCallBackLogout}.
     */
    public interface LiCallBackLogout {
        void onLogout(LiRequestConst.RequestAction action);

        void onReturnToOnline();
    }
}
