package net.soldarix.appsetidgetter;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class AppSetIdGetter {
    
    public AppSetIdGetter() {
    }
    
    private static String _appSetId = null;
    
    public static void initialize() {
        _appSetId = "YOUR_APP_SET_ID";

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
