/*
 * Static switches and keys that configure the SDK. Each getter returns its public field as it
 * stands at the moment of the call, so a value set before the call, as the example test does
 * before building its activity, is what that call sees. The two version getters always return 2.0.
 */
package com.renbedor.RenbedorManager;

/**
 * The app's configuration of the SDK. Fill in the placeholders in angle brackets.
 */
public class LiConfig {

    /**
     * Defaults to true, unlike every other switch here.
     */
    public static boolean DevelopmentMode = true;
    public static boolean EnableDebug = false;
    public static boolean EnableFacebook = false;
    public static boolean EnableLocation = false;
    public static boolean EnablePush = false;
    public static boolean EnableIAP = false;

    /**
     * The angle-bracket strings stay literally in place until an app overwrites them; the getters
     * below return them unchecked.
     */
    public static String ApplicationId = "<APPLICATION_ID>";
    public static String GoogleGCM = "<GOOGLE_GCM_SENDER_ID>";
    public static String GooglePlayPublicKey = "<GOOGLE_PLAY_PUBLIC_KEY>";
    public static String FbApplicationKey = "<FB_APPLICATION_KEY>";
    /**
     * The address of the SDK's server, to which every request is posted.
     */
    public static String ServerAddress = "<SERVER_ADDRESS>";

    public static float getSDKVersion() {
        return 2.0f;
    }

    public static float getFrameworkVersion() {
        return 2.0f;
    }

    public static boolean isDevelopmentMode() {
        return DevelopmentMode;
    }

    public static boolean isRenbedorDebugEnabled() {
        return EnableDebug;
    }

    public static boolean isFacebookEnabled() {
        return EnableFacebook;
    }

    public static boolean isLocationServiceEnabled() {
        return EnableLocation;
    }

    public static boolean isPushEnabled() {
        return EnablePush;
    }

    public static boolean isIAPEnabled() {
        return EnableIAP;
    }

    public static String getApplicationId() {
        return ApplicationId;
    }

    public static String getGoogleGCM() {
        return GoogleGCM;
    }

    public static String getGooglePlayPublicKey() {
        return GooglePlayPublicKey;
    }

    public static String getFbApplicationKey() {
        return FbApplicationKey;
    }

    public static String getServerAddress() {
        return ServerAddress;
    }
}
