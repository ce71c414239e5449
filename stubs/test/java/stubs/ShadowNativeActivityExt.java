/*
 * Stand-in for the native engine (the libraries main and AndroidMain), which is not rebuilt: it
 * implements NativeActivityExt's native methods by logging each call with its arguments under
 * the tag "Engine".
 */
package stubs;

import android.util.Log;

import com.meldelix.battlestone.NativeActivityExt;
import com.meldelix.battlestone.billing.Purchase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@Implements(NativeActivityExt.class)
public class ShadowNativeActivityExt extends ShadowNativeActivity {

    public static final String TAG = "Engine";

    /** The engine's answer to getIsDispatchingUnhandledKey: false leaves keys to the edit box. */
    public static boolean dispatchingUnhandledKey;

    private static void call(String call) {
        Log.i(TAG, call);
    }

    /** The engine's calls logged so far in this run, oldest first. */
    public static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Implementation
    protected void onActivityResultNative(Purchase purchase) {
        call("onActivityResultNative(" + purchase.productId + ")");
    }

    @Implementation
    protected void onError(int value) {
        call("onError(" + value + ")");
    }

    @Implementation
    protected void onBillingServiceStarted(String initialstartup) {
        call("onBillingServiceStarted(" + initialstartup + ")");
    }

    @Implementation
    protected boolean getIsDispatchingUnhandledKey() {
        return dispatchingUnhandledKey;
    }

    @Implementation
    protected int getNativeActivityHandle() {
        return 1;
    }

    @Implementation
    protected void onGCMMesasge(String message) {
        call("onGCMMesasge(" + message + ")");
    }

    @Implementation
    protected void onGCMError(String message) {
        call("onGCMError(" + message + ")");
    }

    @Implementation
    protected void onGCMUnregister(String message) {
        call("onGCMUnregister(" + message + ")");
    }

    @Implementation
    protected void onGCMRegister(String message) {
        call("onGCMRegister(" + message + ")");
    }

    @Implementation
    protected void onGCMDeletedMessage(int count) {
        call("onGCMDeletedMessage(" + count + ")");
    }

    @Implementation
    protected void onGCMRecoverableError(String errorId) {
        call("onGCMRecoverableError(" + errorId + ")");
    }
}
