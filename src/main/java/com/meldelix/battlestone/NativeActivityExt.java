package com.meldelix.battlestone;

import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gcm.GCMRegistrar;
import com.meldelix.battlestone.billing.BillingService;
import com.meldelix.battlestone.billing.Purchase;

import java.io.File;
import java.util.ArrayList;

/**
 * NativeActivity subclass that links native code to push, billing, the soft keyboard, file cleanup
 * and local notifications through native methods and calls that native code makes.
 */
public class NativeActivityExt extends NativeActivity {
    
    private boolean ready;
    
    /**
     * Set in onCreate to the newest instance and never cleared, so it may still point at a
     * destroyed activity.
     */
    private static NativeActivityExt nativeActivityExtInstance;
    
    // Edit box support
    private int mKeyboard = -1; //-1 means Keyboard is hidden
    /**
     * Edit box text built in dispatchKeyEvent; mKeyboardResultString is its snapshot, refreshed
     * after every change.
     */
    private StringBuffer mKeyboardResult = new StringBuffer();      
    private String mKeyboardResultString = "";
    
    private LocalNotifReceiver localNotifs = new LocalNotifReceiver();
        
    
    public static NativeActivityExt getInstance()
    {
        return nativeActivityExtInstance;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("Eos", "NativeActivity onCreate is called. NativeActivity: " + this);
        super.onCreate(savedInstanceState);
        
        // This is set before receivers and GCM start so that callbacks can find the instance.
        nativeActivityExtInstance = this;
        
        // Register on our filtered intent
        broadcastFilter = new IntentFilter();        
        broadcastFilter.addAction(CommonUtilities.GCM_RECEIVED_MESSAGE);
        broadcastFilter.addAction(CommonUtilities.GCM_REGISTER);
        broadcastFilter.addAction(CommonUtilities.GCM_UNREGISTER);
        broadcastFilter.addAction(CommonUtilities.GCM_DELETED_MESSAGES);
        broadcastFilter.addAction(CommonUtilities.GCM_ERROR);
        broadcastFilter.addAction(CommonUtilities.GCM_RECOVERABLE_ERROR);
        
        broadcastFilter.addAction(CommonUtilities.PMT_ERROR);
        broadcastFilter.addAction(CommonUtilities.PMT_SERVICE_STARTED);
        broadcastFilter.addAction(CommonUtilities.PMT_SERVICE_INITIAL_STARTED);
        
        broadcastFilter.addAction(CommonUtilities.DISPLAY_MESSAGE_ACTION);
        // Only broadcasters holding C2D_MESSAGE get through. The receiver is registered in
        // onResume and unregistered in onPause, so it is registered once while resumed.
        
        // Start billing service
        BillingService.getInstance(this).startService();
        
        // Enable push
        GCMRegistrar.checkDevice(this);       
        // Make sure the manifest was properly set - comment out this line
        // while developing the app, then uncomment it when it's ready.
        GCMRegistrar.checkManifest(this);
        // An empty id means there is no GCM registration on this device yet.
        final String regId = GCMRegistrar.getRegistrationId(this);
        if (regId.equals("")) 
        {           
             // Automatically registers application on startup.
             GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
        } 
        else 
        {             
            // Device is already registered on GCM, check server.
            if (GCMRegistrar.isRegisteredOnServer(this)) 
            {
                // Skips registration.              
            } 
            else 
            {
                // Try to register again, but not on the UI thread.
                mRegisterTask = new AsyncTask<Void, Void, Void>() 
                {
                    @Override
                    protected Void doInBackground(Void... params) 
                    {                       
                        // notify Native's GCM
                        onGCMRegister(regId);
                        
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) 
                    {
                        mRegisterTask = null;
                    }

                };
                // The task is cleared in onPostExecute, so a null value means no retry is running.
                mRegisterTask.execute(null, null, null);
            }     
        }   
          
        // ready is set true only when native code calls onReady and goes back to false in onStop.
        ready = false;
    }
    
    @Override
    protected void onStart() {
        Log.i("Eos", "NativeActivityExt onStart is called");
        super.onStart();  
    }
      
    @Override
    protected void onPause() {
        Log.i("Eos", "NativeActivityExt onPause is called");
        
        // Unregister broadcast receiver
        unregisterReceiver(mHandleMessageReceiver);
        
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        Log.i("Eos", "NativeActivityExt onResume is called");
        super.onResume();
        
        // Register broadcast receiver
        registerReceiver(mHandleMessageReceiver, broadcastFilter, Manifest.permission.C2D_MESSAGE, null);
    }
    
    @Override
    protected void onStop() {
        Log.i("Eos", "NativeActivityExt onStop is called");
        ready = false;
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        Log.i("Eos", "NativeActivityExt onDestroy is called");
        // Stop billing service
        BillingService.getInstance(this).stopService();
        super.onDestroy();        
    }
    
    // PMT
    public void onReady() {
        Log.i("Eos", "NativeActivityExt onReady is called");
        ready = true;
    }
  
    
    // PMT
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Eos", "OnActivityResult is called");
        
        Purchase purchase = BillingService.getInstance(this).handleActivityResult(requestCode, resultCode, data);
        if(purchase != null)
        {
           // A null Purchase means the result was not one this code should forward, so native code
           // is not called.
           getInstance().onActivityResultNative(purchase);              
        }
    }
    
    public native void onActivityResultNative(Purchase purchase);
    public native void onError(int value);
    public native void onBillingServiceStarted(String initialstartup);
    
    private native boolean getIsDispatchingUnhandledKey();            
    private native int getNativeActivityHandle();
    
    // Collects typed text into the edit box buffer that native code reads
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {        
        int keyAction = event.getAction();        
        boolean ret = true;
        
        // See if native code want to handle and consume the Event
        boolean isDispatchingUnhandledKey = getIsDispatchingUnhandledKey();
        if (isDispatchingUnhandledKey) {
            ret = super.dispatchKeyEvent(event);
        } else {
            // A multi-character event with KEYCODE_UNKNOWN carries composed text, as in CJK input,
            // and its text is added to the buffer. Any other multi-character event is passed to
            // the framework unless the number mask is active.
            if (keyAction == KeyEvent.ACTION_MULTIPLE && mKeyboard != InputType.TYPE_CLASS_NUMBER) {
                if (event.getKeyCode() != KeyEvent.KEYCODE_UNKNOWN) {                    
                    return super.dispatchKeyEvent(event);
                }
                // Else it is a CJK KeyEvent (for Japanese, Chinese, Korean characters input)
                // Let's forward it to Native Code                
                mKeyboardResult.append(event.getCharacters());
            } else
            if (keyAction == KeyEvent.ACTION_DOWN) {
                
                int keyCode = event.getKeyCode();        
               
                // Handle BKSP KeyEvent (to correct text inside processed EditBox String)
                if (keyCode == KeyEvent.KEYCODE_DEL && mKeyboardResult.length() > 0) {
                    if (mKeyboard == InputType.TYPE_CLASS_NUMBER) {
                        // In number mode a trailing slash was added automatically, so backspace
                        // also removes the digit before it. For example "12/" becomes "1".
                        boolean isLastCharSlash = mKeyboardResult.charAt(mKeyboardResult.length()-1) == '/'; 
                        // BKSP pressed with mobile phone (i.e. Date) mask input:                            
                        mKeyboardResult.deleteCharAt(mKeyboardResult.length()-1);                        
                        if (isLastCharSlash) {
                            // delete more char if last is slash
                            mKeyboardResult.deleteCharAt(mKeyboardResult.length()-1);    
                        }                        
                    } else {
                        // any other case:
                        mKeyboardResult.deleteCharAt(mKeyboardResult.length()-1);
                    }
                } else
                // Handle OK KeyEvent (to commit pressed CR Key with EditBox text) 
                if (keyCode == KeyEvent.KEYCODE_ENTER) 
                {              
                    return super.dispatchKeyEvent(event);
                } else {
                    // We passed all previous KeyCodes for Special Keys (BKSP + ENTER)  
                    // so event should hold a single Character Code available  
                    // This fetch International (Russian, Chinese, English)                    
                    KeyCharacterMap keyCharMap = KeyCharacterMap.load(event.getDeviceId());
                    // A result of 0 means the key gives no printable character, and it is ignored.
                    int keyUnicode = keyCharMap.get(keyCode, event.getMetaState());
                    StringBuffer tempConverter;
                    if (keyUnicode != 0) {                    
                        if (mKeyboard == InputType.TYPE_CLASS_NUMBER) {
                            // Handle mobile phone (date) mask here:
                            // Allow only 8 digits plus 2 slashes
                            if (mKeyboardResult.length() < 10)
                            {
                                tempConverter = new StringBuffer();
                                tempConverter.appendCodePoint(keyUnicode);
                                try {
                                    // if we can convert it to integer then it is a digit, else we will see exception thrown !
                                    Integer.parseInt(tempConverter.toString());                                    
                                    // We append the digit we get to match the mask pattern:
                                    // XX/XX/XXXX sizewise
                                    mKeyboardResult.appendCodePoint(keyUnicode);
                                    // After the 2nd and 4th digit the length is 2 or 5, so a slash
                                    // is appended. Later digits bring the length to 10.
                                    if (mKeyboardResult.length() == 2 || mKeyboardResult.length() == 5)
                                    {                                    
                                        // add slashes to match the date separator pattern
                                        mKeyboardResult.append('/');
                                    }
                                } catch (Exception e) {
                                    // throw away any non-integer (i.e. non-digit) sent by our Key handler
                                    // if we are in mobile phone mode
                                }  
                            }                           
                        } else {
                            // much easier for other cases:
                            mKeyboardResult.appendCodePoint(keyUnicode);
                        }
                    }

                            
                }
            }           
            // Keep the string copy up to date for native code
            mKeyboardResultString = mKeyboardResult.toString();                
        }
        
        // Return back if not handled
        return ret;
    }
    
    
    // Native code call these wrappers below to control the physical soft keyboard
    public void ExtShowSoftKeyboard(int keyboard) {
        // reset previous result (and get ready to new edit box)
        mKeyboardResult.setLength(0);
        // The snapshot is cleared too, so native code does not read the previous box's text.
        mKeyboardResultString = mKeyboardResult.toString();
        
        // toggleSoftInput only flips the keyboard's visibility, so it is called only when
        // mKeyboard marks it hidden; otherwise a second toggle would hide it.
        if (mKeyboard == -1) {
            InputMethodManager keyboardManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
            if (keyboardManager != null)
            {
                keyboardManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);        
            }
        } 
        mKeyboard = keyboard;      
    }
    
    public void ExtResetSoftKeyboard(String keyboardContents) {
        // reset previous result (and get ready to new edit box)
        mKeyboardResult.setLength(0);
        mKeyboardResult.append(keyboardContents);
        mKeyboardResultString = mKeyboardResult.toString();
    }
    
    public void ExtHideSoftKeyboard(int keyboard) {
        // Same toggle rule: toggle only when it is marked shown, and always mark it hidden
        // afterwards.
        if (mKeyboard != -1) {                        
            InputMethodManager keyboardManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboardManager != null)
            {
                keyboardManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
            }            
        }
        mKeyboard = -1;      
    }
    
    
    // UGC functions --- BEGIN      
    private void ExtDeleteAllDotUserFiles() {
        try {
            // Get the files directory on internal memory
            File dir = getFilesDir();
            // listFiles returns null when the folder cannot be listed; the catch-all then ends the
            // method without an error.
            File [] files = dir.listFiles();
            
            for (int i=0; i< files.length; i++)
            {
                if (files[i].isFile()) {
                    String fileName = files[i].getName();
                    // If this is a file with extension .data and this file is not an assetlevel file
                    // then delete it. 
                    if (fileName.endsWith(".data") && !fileName.startsWith("assetlevel")) {
                        files[i].delete();
                    }
                }
            }
        }
        catch(Exception e) {
            // Intentionally empty.
        }
    }
    
    private void ExtDeleteAllFiles() {
        try {
            // An explicit stack walks subfolders without recursion. Only files are deleted;
            // folders stay in place, though they end up empty.
            ArrayList<File> dirList = new ArrayList<File>();
            File internalDir = getFilesDir();
            dirList.add(internalDir);
            
            while(!dirList.isEmpty()) {
                File dir = dirList.remove(dirList.size() - 1);
                File [] files = dir.listFiles();
                
                for (int i=0; i< files.length; i++)
                {
                    if (files[i].isFile()) {
                        files[i].delete();
                    }
                    else if (files[i].isDirectory()) {
                        dirList.add(files[i]);
                    }
                }
            }
        }
        catch(Exception e) {
            // Intentionally empty.
        }        
    }
    
    // UGC functions --- END
	
	// Push notifications
	private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    
                    String newMessage = intent.getStringExtra(Intent.EXTRA_TEXT);   
                    // The first branch matches only to stop other handling; this class does not
                    // send GCM_RECEIVED_MESSAGE or "message".
                    if (intent.getAction().equals(CommonUtilities.EXTRA_MESSAGE) || intent.getAction().equals(CommonUtilities.GCM_RECEIVED_MESSAGE))
                    {
                        // Received messages are shown as notifications by GCMIntentService
                    } else 
                    if (intent.getAction().equals(CommonUtilities.GCM_REGISTER))
                    {
                        
                        onGCMRegister(newMessage);                       
                    } else
                    if (intent.getAction().equals(CommonUtilities.GCM_UNREGISTER))
                    {
                        onGCMUnregister(newMessage);                     
                    } else
                    if (intent.getAction().equals(CommonUtilities.GCM_DELETED_MESSAGES))
                    {
                        int deletedMessages = 0;
                        try {
                            // A missing or non-numeric count becomes 0 and is not treated as an
                            // error.
                            deletedMessages = Integer.parseInt(newMessage);
                        } catch (Exception e) {
                            //Intentionally empty
                        }
                        
                        onGCMDeletedMessage(deletedMessages);                             
                    } else
                    if (intent.getAction().equals(CommonUtilities.GCM_ERROR))
                    {
                        onGCMError(newMessage);
                    } else
                    if (intent.getAction().equals(CommonUtilities.GCM_RECOVERABLE_ERROR))
                    {
                        onGCMRecoverableError(newMessage);
                    }
                    
                    // PMT
                    if (intent.getAction().equals(CommonUtilities.PMT_ERROR))            
                    {              

                       // PMT_ERROR must carry an integer in EXTRA_TEXT; anything else throws
                       // NumberFormatException inside onReceive.
                       onError(Integer.parseInt(newMessage));
                    } else
                    if (intent.getAction().equals(CommonUtilities.PMT_SERVICE_STARTED))
                    {
                        onBillingServiceStarted("PMT_SERVICE_STARTED");
                    } else  if (intent.getAction().equals(CommonUtilities.PMT_SERVICE_INITIAL_STARTED))
                    {                            
                        onBillingServiceStarted("PMT_SERVICE_INITIAL_STARTED");
                    }
                }
            }; 
           
            private IntentFilter broadcastFilter; 
    
    private native void onGCMMesasge(String message);
    private native void onGCMError(String message);
    private native void onGCMUnregister(String message);
    private native void onGCMRegister(String message);
    private native void onGCMDeletedMessage(int count);
    private native void onGCMRecoverableError(String errorId);
    
    /**
     * Accessed only from the UI thread; it is null unless a registration retry is running.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;
	
	public void ScheduleLocalNotif(int nType, long triggerTimeMilliseconds, String title, String text, String smallIcon, String largeIcon, String sound, int lightColor)
    {
        // Scheduling goes through LocalNotifReceiver, so the trigger time is wall-clock
        // milliseconds for RTC_WAKEUP.
        localNotifs.ScheduleNotification(this, nType, triggerTimeMilliseconds, title, text, smallIcon, largeIcon, sound, lightColor);
    }
	
	public void CancelLocalNotif(int nType)
    {
        localNotifs.CancelNotification(this, nType);
    }
   
    // Load native .so libraries
    static {
       
        // Each load is tried separately so one failure does not stop the other; a failed load
        // shows up later as an UnsatisfiedLinkError when a native method is called.
        try { 
            System.loadLibrary("AndroidMain");           
        }
        catch(Throwable e) {
            // Intentionally empty
        }
               
        try {            
            System.loadLibrary("main");
        }
        catch(Throwable e) {
            // Intentionally empty
        }
    }   
}
