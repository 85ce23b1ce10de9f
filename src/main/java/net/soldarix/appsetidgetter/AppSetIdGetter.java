/*
 * Reads the Play services app set ID once, asynchronously, into a shared static field that
 * instances return. Call initialize first, because getAppSetId throws until the success callback
 * has stored an ID.
 */
package net.soldarix.appsetidgetter;

import android.content.Context;

import com.google.android.gms.appset.AppSet;
import com.unity3d.player.UnityPlayer;

public class AppSetIdGetter {
    
    public AppSetIdGetter() {
    }
    
    private static String _appSetId = null;
    
    public static void initialize() {
        // Only success is handled, so after a failed lookup the field stays null.
        AppSet.getClient(getApplicationContext()).getAppSetIdInfo()
                .addOnSuccessListener(info -> _appSetId = info.getId());

    }

    public String getAppSetId() throws Exception {
        if (_appSetId == null || _appSetId == "") {
            throw new Exception("No AppSetId Found");
        }
        return _appSetId;
    }
    
    private static Context getApplicationContext() {
        return UnityPlayer.currentActivity.getApplicationContext();
    }
}
