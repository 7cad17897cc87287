/*
 * Handles a notification tap by stopping both volume overlay services, toggling master mute
 * through VolumeMuteController, starting the quick settings tile service on Android N and later,
 * and then finishing without showing any UI.
 */
package jp.gartenia.android.volumecontrolpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

public class NotifiClickActivity3 extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		 super.onCreate(savedInstanceState);
		 try{
			 stopService(new Intent(getApplicationContext(), NotifiClickService.class));
		 }
		 catch (Exception e)
		 {
             e.getStackTrace();
		 }
		 try{
			 stopService(new Intent(getApplicationContext(), NotifiClickService2.class));
		 }
		 catch (Exception e)
		 {
             e.getStackTrace();
		 }
		 try {
			 VolumeMuteController.toggleMasterMute(this.getApplicationContext(), "notifi_click_activity3");
		 } catch (RemoteException e) {
			 e.printStackTrace();
		 }
		 try{
			 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)startService(new Intent(getApplicationContext(), QuickSettingTileService.class));
		 }
		 catch (Exception e)
		 {
             e.getStackTrace();
		 }
		 // The activity has no layout, so finishing right after these steps leaves no window
		 // behind.
		 finish();
	}
}
