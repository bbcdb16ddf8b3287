/*
 * Turns scanned text into ordinary key presses for the Qt activity. The broadcast receiver created
 * in onCreate is registered in onResume and unregistered in onPause, so scan broadcasts arrive
 * only between those calls. The receiver restarts this activity with the text, and onNewIntent
 * wraps that text in one multi-character key event. dispatchKeyEvent then splits the event into
 * per-character key presses. Printable characters become the key sequence of the virtual keyboard
 * map, and control codes 0 to 29 become Ctrl plus a letter or symbol key, each sent as a press and
 * a release.
 */
package com.belmevex.eupandroid;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import org.qtproject.qt5.android.bindings.QtActivity;

public class EUPActivity extends QtActivity {

    private static final String TAG = "EUPActivity";
    /**
     * Created once in onCreate and reused; the null checks in onPause and onResume only guard
     * against it not existing yet.
     */
    private EUPBroadcastReceiver mReceiver = null;

    /**
     * Only ACTION_MULTIPLE events with KEYCODE_UNKNOWN, which carry a character string, are
     * rewritten here. Every other event, and any one-character string that maps to no control key,
     * goes to the Qt activity unchanged. Events produced by the splitting below are fed back
     * through this method, so a control character inside a longer string reaches the one-character
     * branch on the second pass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent xKeyEvent) {
        if(xKeyEvent != null) {
            if(xKeyEvent.getAction() == KeyEvent.ACTION_MULTIPLE && xKeyEvent.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
                char[] tCharacters = xKeyEvent.getCharacters().toCharArray();

                // For a single character, only a mapped control character is replaced; a printable
                // character gets null from the mapping and falls through to the unchanged dispatch
                // at the end.
                if(tCharacters.length == 1) {
                    KeyEvent tNewKeyEvent = mapControlCharacters(xKeyEvent);

                    if(tNewKeyEvent != null) {
                        super.dispatchKeyEvent(tNewKeyEvent);
                        // The press is sent first, then a release built from it with only the
                        // action changed, so Qt sees a whole Ctrl+key stroke; the method returns
                        // the release's result.
                        return super.dispatchKeyEvent(KeyEvent.changeAction(tNewKeyEvent, KeyEvent.ACTION_UP)); 
                    }
                }
                else if(tCharacters.length > 1) {
                    // Example: for the string "A\r", 'A' (65) is printable and is typed through
                    // the virtual keyboard map, while '\r' (13) is sent again as a one-character
                    // event, which this method then turns into a Ctrl+M press and release.
                    for(char tCharacter : tCharacters) {
                        int tASCIICode = convertCharToASCII(tCharacter);

                        // Codes above 31, except 127, count as printable; every other character,
                        // including delete, is sent on as a one-character event.
                        if(tASCIICode > 31 && tASCIICode != 127) {
                            KeyCharacterMap tKeyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
                            // getEvents gives the key events needed to type the character with
                            // this map, or null when the map cannot produce it.
                            KeyEvent[] tKeyEvents = tKeyCharacterMap.getEvents(new char[]{tCharacter});

                            if(tKeyEvents != null) {
                                for(KeyEvent tKeyEvent : tKeyEvents) {
                                    dispatchKeyEvent(tKeyEvent);
                                }
                            }
                            else {
                                // The character is wrapped in its own multi event; on the
                                // recursive call it maps to no control key and is passed to Qt as
                                // it is.
                                dispatchKeyEvent(new KeyEvent(xKeyEvent.getEventTime(), new String(new char[]{tCharacter}), xKeyEvent.getDeviceId(), xKeyEvent.getFlags()));
                            }
                        }
                        else {
                            dispatchKeyEvent(new KeyEvent(xKeyEvent.getEventTime(), new String(new char[]{tCharacter}), xKeyEvent.getDeviceId(), xKeyEvent.getFlags()));
                        }
                    }

                    // The multi-character event is reported as handled whatever the per-character
                    // dispatches returned.
                    return true;
                }
            }
        }

        // An empty string matches neither branch and also ends here.
        return super.dispatchKeyEvent(xKeyEvent);
    }

    @Override
    public void onCreate(Bundle xSavedInstanceState) {
        // The receiver must exist before onResume tries to register it.
        if(mReceiver == null) {
            mReceiver = new EUPBroadcastReceiver();
        }

        super.onCreate(xSavedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent xIntent) {
        // This is the fixed extra name the receiver always writes under, not the configurable key
        // it reads from. The KeyEvent constructor that takes a string builds an ACTION_MULTIPLE
        // event with KEYCODE_UNKNOWN, so the whole scan goes through the splitting in
        // dispatchKeyEvent.
        if(xIntent.hasExtra("com.belmevex.intentwedge.scan_output")) {
            String tDataString = xIntent.getStringExtra("com.belmevex.intentwedge.scan_output");

            dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), tDataString, 0, 0));
        }
        else {
            super.onNewIntent(xIntent);
        }
    }

    @Override
    protected void onPause() {
        if(mReceiver != null) {
            unregisterReceiver(mReceiver);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        if(mReceiver != null) {
            IntentFilter tFilter = new IntentFilter();
            // The action and category match the ones EUPBroadcastReceiver.onReceive checks again.
            tFilter.addAction("com.belmevex.intentwedge.action");
            tFilter.addCategory("com.belmevex.intentwedge.category");

            registerReceiver(mReceiver, tFilter);
        }

        super.onResume();
    }

    /**
     * Precondition: the event carries at least one character, and only the first is read. Codes 0
     * to 29 map to the key 64 code points higher, following the ASCII Ctrl encoding (0 to '@', 1
     * to 'A', 26 to 'Z', 27 to '['). Codes 30, 31, 127 and all other values give null.
     */
    private KeyEvent mapControlCharacters(KeyEvent xKeyEvent) {
        int tNewKeyCode = 0;

        switch(convertCharToASCII(xKeyEvent.getCharacters().charAt(0))) {
        case 0 :  // @
            tNewKeyCode = KeyEvent.KEYCODE_AT;
            break;
        case 1 :  // A
            tNewKeyCode = KeyEvent.KEYCODE_A;
            break;
        case 2 :  // B
            tNewKeyCode = KeyEvent.KEYCODE_B;
            break;
        case 3 :  // C
            tNewKeyCode = KeyEvent.KEYCODE_C;
            break;
        case 4 :  // D
            tNewKeyCode = KeyEvent.KEYCODE_D;
            break;
        case 5 :  // E
            tNewKeyCode = KeyEvent.KEYCODE_E;
            break;
        case 6 :  // F
            tNewKeyCode = KeyEvent.KEYCODE_F;
            break;
        case 7 :  // G
            tNewKeyCode = KeyEvent.KEYCODE_G;
            break;
        case 8 :  // H
            tNewKeyCode = KeyEvent.KEYCODE_H;
            break;
        case 9 :  // I
            tNewKeyCode = KeyEvent.KEYCODE_I;
            break;
        case 10:  // J
            tNewKeyCode = KeyEvent.KEYCODE_J;
            break;
        case 11:  // K
            tNewKeyCode = KeyEvent.KEYCODE_K;
            break;
        case 12:  // L
            tNewKeyCode = KeyEvent.KEYCODE_L;
            break;
        case 13:  // M
            tNewKeyCode = KeyEvent.KEYCODE_M;
            break;
        case 14:  // N
            tNewKeyCode = KeyEvent.KEYCODE_N;
            break;
        case 15:  // O
            tNewKeyCode = KeyEvent.KEYCODE_O;
            break;
        case 16:  // P
            tNewKeyCode = KeyEvent.KEYCODE_P;
            break;
        case 17:  // Q
            tNewKeyCode = KeyEvent.KEYCODE_Q;
            break;
        case 18:  // R
            tNewKeyCode = KeyEvent.KEYCODE_R;
            break;
        case 19:  // S
            tNewKeyCode = KeyEvent.KEYCODE_S;
            break;
        case 20:  // T
            tNewKeyCode = KeyEvent.KEYCODE_T;
            break;
        case 21:  // U
            tNewKeyCode = KeyEvent.KEYCODE_U;
            break;
        case 22:  // V
            tNewKeyCode = KeyEvent.KEYCODE_V;
            break;
        case 23:  // W
            tNewKeyCode = KeyEvent.KEYCODE_W;
            break;
        case 24:  // X
            tNewKeyCode = KeyEvent.KEYCODE_X;
            break;
        case 25:  // Y
            tNewKeyCode = KeyEvent.KEYCODE_Y;
            break;
        case 26:  // Z
            tNewKeyCode = KeyEvent.KEYCODE_Z;
            break;
        case 27:  // [
            tNewKeyCode = KeyEvent.KEYCODE_LEFT_BRACKET;
            break;
        case 28:  // backslash
            tNewKeyCode = KeyEvent.KEYCODE_BACKSLASH;
            break;
        case 29:  // ]
            tNewKeyCode = KeyEvent.KEYCODE_RIGHT_BRACKET;
            break;
        case 30:  // not mapped
            tNewKeyCode = 0;
            break;
        case 31:  // not mapped
            tNewKeyCode = 0;
            break;
        case 127: // not mapped
            tNewKeyCode = 0;
            break;
        default:
            break;
        }

        // Control characters are sent as Ctrl + key
        if(tNewKeyCode != 0) {
            // The new press keeps the original times, repeat count, device, scan code, flags and
            // source; only the action, key code and meta state change.
            return new KeyEvent(xKeyEvent.getDownTime(), xKeyEvent.getEventTime(),
                                KeyEvent.ACTION_DOWN, tNewKeyCode, xKeyEvent.getRepeatCount(), 
                                KeyEvent.META_CTRL_ON, xKeyEvent.getDeviceId(), xKeyEvent.getScanCode(),
                                xKeyEvent.getFlags(), xKeyEvent.getSource());
        }

        // Null tells dispatchKeyEvent to pass the original event on unchanged.
        return null;
    }

    /**
     * Returns the UTF-16 code unit, so non-ASCII characters give values above 127 and count as
     * printable in the callers' tests.
     */
    private int convertCharToASCII(char xCharacter) {
        return (int) xCharacter;
    }
}
