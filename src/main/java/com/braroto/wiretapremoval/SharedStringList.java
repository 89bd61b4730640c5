/*
 * Persists up to ten strings in the default SharedPreferences under keys "string_in_index_0" to
 * "string_in_index_9". It also keeps two counters: "no_of_stored_strings" (how many entries are
 * readable) and "next_string_index_key" (the next slot to write). Once all ten slots are used,
 * addString drops the oldest entry by shifting slots 1 to 9 down one place, then writes the new
 * string into slot 9. Every public method is synchronized on the instance and shares one editor,
 * so calls on the same object do not interleave.
 */
package com.braroto.wiretapremoval;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class SharedStringList {

    SharedPreferences prefs;
    /**
     * One editor is reused for every write, and each change is committed straight away with
     * commit().
     */
    SharedPreferences.Editor editor;

    public SharedStringList(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }
    /**
     * Returns false for an index outside 0 to 9 without committing anything. It also returns
     * false, with a log entry, when commit fails.
     */
    private synchronized boolean storeString(String string, int index){
        boolean ret = true;
        final String KEY_PREFIX = "string_in_index_";
        switch(index){
            case 0:
                editor.putString(KEY_PREFIX + 0,string);
                break;
            case 1:
                editor.putString(KEY_PREFIX + 1,string);
                break;
            case 2:
                editor.putString(KEY_PREFIX + 2,string);
                break;
            case 3:
                editor.putString(KEY_PREFIX + 3,string);
                break;
            case 4:
                editor.putString(KEY_PREFIX + 4,string);
                break;
            case 5:
                editor.putString(KEY_PREFIX + 5,string);
                break;
            case 6:
                editor.putString(KEY_PREFIX + 6,string);
                break;
            case 7:
                editor.putString(KEY_PREFIX + 7,string);
                break;
            case 8:
                editor.putString(KEY_PREFIX + 8,string);
                break;
            case 9:
                editor.putString(KEY_PREFIX + 9,string);
                break;
            default:
                ret = false;
                break;
        }
        if(ret){
            if(editor.commit()==false){
                Log.e("SharedListOfTenStrings -->","Internal error 5");
                ret = false;
            }
        }
        return ret;
    }
    /**
     * Returns "unknown" both for an index outside 0 to 9 and for a slot that was never written.
     */
    private synchronized String readString(int index){
        final String KEY_PREFIX = "string_in_index_";
        String ret;
        switch(index){
            case 0:
                ret = prefs.getString(KEY_PREFIX+0,"unknown");
                break;
            case 1:
                ret = prefs.getString(KEY_PREFIX+1,"unknown");
                break;
            case 2:
                ret = prefs.getString(KEY_PREFIX+2,"unknown");
                break;
            case 3:
                ret = prefs.getString(KEY_PREFIX+3,"unknown");
                break;
            case 4:
                ret = prefs.getString(KEY_PREFIX+4,"unknown");
                break;
            case 5:
                ret = prefs.getString(KEY_PREFIX+5,"unknown");
                break;
            case 6:
                ret = prefs.getString(KEY_PREFIX+6,"unknown");
                break;
            case 7:
                ret = prefs.getString(KEY_PREFIX+7,"unknown");
                break;
            case 8:
                ret = prefs.getString(KEY_PREFIX+8,"unknown");
                break;
            case 9:
                ret = prefs.getString(KEY_PREFIX+9,"unknown");
                break;
            default:
                ret = "unknown";
                break;
        }
        return ret;
    }
    public synchronized String getString(int index) {
        if(index > 9 || index < 0){
            return null;
        }
        // The stored count limits what is readable, so slots left over from before clear() return
        // null.
        int noOfStoredStrings = getStoredCount();
        if (index >= noOfStoredStrings) {
            return null;
        }
        return readString(index);
    }
    /**
     * Only the two counters are reset. Old string values stay in preferences until later adds
     * overwrite them.
     */
    public synchronized void clear() {
        editor.putInt("no_of_stored_strings", 0);
        editor.commit();
        editor.putInt("next_string_index_key", 0);
        editor.commit();
    }
    public synchronized void addString(String string) {
        int targetIndex;
        int noOfStoredStrings = prefs.getInt("no_of_stored_strings", 0);
        int nextStringIndexKey = prefs.getInt("next_string_index_key", 0);
        // A value above 9 means the list is full. For example, after ten adds both counters are
        // 10, so the eleventh add shifts slots down and writes slot 9.
        if (nextStringIndexKey > 9) {   // shift values in array
            // This repairs an inconsistent count so the list keeps behaving as full.
            if (noOfStoredStrings != 10) {
                Log.e("SharedListOfTenStrings -->", "Internal error 1");
                noOfStoredStrings = 10;
            }
            for (int shiftIndex = 0; shiftIndex <= 8; shiftIndex++) {
                String shiftStr = readString(shiftIndex + 1);
                // If a shift write fails, the method returns with the slots partly shifted and the
                // new string not stored.
                if(storeString(shiftStr,shiftIndex)==false){
                    Log.e("SharedListOfTenStrings -->","Internal error 2");
                    return;
                }
            }
            nextStringIndexKey = 9;
            targetIndex = 9;
        } else {
            targetIndex = nextStringIndexKey;
        }
        if(storeString(string,targetIndex)==true) {
            // The count stops at 10. Once full, next_string_index_key goes from 9 back to 10, so
            // every later add shifts again.
            if (noOfStoredStrings < 10) {
                editor.putInt("no_of_stored_strings", ++noOfStoredStrings);
                editor.commit();
            }
            if (nextStringIndexKey <= 9) {
                editor.putInt("next_string_index_key", ++nextStringIndexKey);
                editor.commit();
            }
        }
    }
    public synchronized int getStoredCount() {
        return prefs.getInt("no_of_stored_strings", 0);
    }
    /**
     * Same value as getStoredCount.
     */
    public synchronized int size() {
        return getStoredCount();
    }
}
