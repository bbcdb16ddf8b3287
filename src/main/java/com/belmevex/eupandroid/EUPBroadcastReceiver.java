/*
 * Picks scan text out of broadcasts that carry the scanner action and category, and hands it to
 * EUPActivity by starting it with the text in a string extra. The extra named by the static,
 * settable key is preferred. Without it, each extra is converted to a string, and the first one
 * framed by control characters at both ends is taken. At most one activity start happens per
 * broadcast.
 */
package com.belmevex.eupandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Iterator;
import java.util.Set;

public class EUPBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "EUPBroadcastReceiver";
    /**
     * Shared by all receiver instances; only setScanOutputKey changes it, and that method never
     * leaves it null or empty.
     */
    private static String sScanOutputKey = "com.belmevex.intentwedge.scan_output";

    @Override
    public void onReceive(Context xContext, Intent xIntent) {
        // Repeats the registration filter's action and category match, so broadcasts with other
        // actions or categories are ignored.
        if(xContext != null && xIntent != null && xIntent.getAction().equals("com.belmevex.intentwedge.action") && xIntent.hasCategory("com.belmevex.intentwedge.category")) {
            if(xIntent.getStringExtra(sScanOutputKey) != null) {
                Intent tIntent = new Intent(xContext, EUPActivity.class);
                // The text is always forwarded under the fixed key that EUPActivity.onNewIntent
                // reads, even when it was read from a different configured key.
                tIntent.putExtra("com.belmevex.intentwedge.scan_output", xIntent.getStringExtra(sScanOutputKey));

                xContext.startActivity(tIntent);
            }
            else {
                Bundle tBundle = xIntent.getExtras();

                if(tBundle != null) {
                    Set<String>  tKeySet = tBundle.keySet();

                    if(tKeySet != null) {
                        Iterator<String> tKeyIterator = tKeySet.iterator();

                        if(tKeyIterator != null) {
                            // Extras are checked in the key set's iteration order, and the method
                            // returns at the first value that passes validateData, so later
                            // matching extras are ignored. Values that are not strings are tested
                            // through their toString form.
                            while(tKeyIterator.hasNext()) {
                                String tKey  = tKeyIterator.next();
                                Object tData = tBundle.get(tKey);

                                if(tData != null) {
                                    String tDataString = tData.toString();

                                    if(validateData(tDataString)) {
                                        Intent tIntent = new Intent(xContext, EUPActivity.class);
                                        tIntent.putExtra("com.belmevex.intentwedge.scan_output", tDataString);

                                        xContext.startActivity(tIntent);

                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A null or empty key restores the default name.
     */
    public static void setScanOutputKey(String xKeyString) {
        if(xKeyString != null && !xKeyString.isEmpty()) {
            sScanOutputKey = xKeyString;
        }
        else {
            sScanOutputKey = "com.belmevex.intentwedge.scan_output";
        }
    }

    public static String getScanOutputKey() {
        return sScanOutputKey;
    }

    /**
     * Accepts strings of at least three characters whose first and last characters are control
     * codes (0 to 31, or 127). Example: "\t12\r" passes (codes 9 and 13), "12\r" fails because '1'
     * is 49, and "\r\n" fails on length.
     */
    private boolean validateData(String xDataString) {
        if(xDataString.length() >= 3) {
            int tASCIIValue = convertCharToASCII(xDataString.charAt(0));

            if(tASCIIValue > 31 && tASCIIValue != 127) {
                return false;
            }

            tASCIIValue = convertCharToASCII(xDataString.charAt(xDataString.length() - 1));

            if(tASCIIValue > 31 && tASCIIValue != 127) {
                return false;
            }

            return true;
        }
        
        return false;
    }

    private int convertCharToASCII(char xChar) {
        return (int) xChar;
    }
}
