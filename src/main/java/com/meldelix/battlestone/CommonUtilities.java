package com.meldelix.battlestone;

/**
 * Helper class used by the GCM demo receivers and activities.
 */
public final class CommonUtilities {

    /**
     * The Sender ID to register from.
     */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";
    /**
     * The GCM action strings below are broadcast by GCMIntentService and matched by the receiver
     * in NativeActivityExt, so a renamed value must stay equal on both sides.
     */
    static final String GCM_ERROR = "GCM_ERROR";
    static final String GCM_DELETED_MESSAGES = "GCM_DELETED_MESSAGES";
    static final String GCM_REGISTER = "GCM_REGISTER";
    static final String GCM_UNREGISTER = "GCM_UNREGISTER";
    static final String GCM_RECEIVED_MESSAGE = "GCM_RECEIVED_MESSAGE";   
    static final String GCM_RECOVERABLE_ERROR = "GCM_RECOVERABLE_ERROR";
    
    /**
     * These PMT actions are also in the NativeActivityExt filter; PMT_PURCHASE_RESUME is not
     * registered there, so its broadcasts never reach that receiver.
     */
    public static final String PMT_ERROR = "PMT_ERROR";
    public static final String PMT_PURCHASE_RESUME = "PMT_PURCHASE_RESUME";
    public static final String PMT_SERVICE_STARTED = "PMT_SERVICE_STARTED";
    public static final String PMT_SERVICE_INITIAL_STARTED = "PMT_SERVICE_INITIAL_STARTED";
    
    /**
     * Base64 encoded public key string; it is kept on one line so no whitespace gets into the
     * encoded text.
     */
    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnZsxzgnns3odaWKJSlQNgVbIHFM5R/IVVLjteIBP6fWDKmM/ofutFKJUBJ+gVZ65vw65bpdbeo9t6VnJlbtAVrViF15YMxBNGzSxDcmUBLW3G9irEZu0Xk/ffCLrCFXxRY1LxkuQMPCJ6bFww/ruyTB4MxxbNdVpr883X5+gez1ld4xkA2n582MVSqto3AkcEGla0c5vVMmMxcQM8I8zfeQMoyl4LTEdYYNESnE008YfgWLik+gepEuud6AvUyqP5WECJmYTyQmDyMi+iAh/sC02WttGCw5IYQanFj8lgQRqY1wdwlR8Bud+LZM9nskUTXsMg9fY0J3WRkKI8x1/5QIDAQAB";

}
