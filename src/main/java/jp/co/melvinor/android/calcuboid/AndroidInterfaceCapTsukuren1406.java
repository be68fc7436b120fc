/*
 * Lets a Unity game follow the wired headset and drive Android audio, with no logging. A plug
 * receiver registered in onCreate updates isHeadPhonePluggedOut and, while the window has focus,
 * sends SoundEnvInterface a plugged-in or plugged-out message. onCreate and onResume reset the
 * flag from AudioManager. The volume keys raise the music stream one step and notify Unity, and
 * GeneratePop shows a three-button dialog that reports the pressed button back through SetResult.
 */
package jp.co.melvinor.android.calcuboid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class AndroidInterfaceCapTsukuren1406 extends UnityPlayerActivity {
	private static AndroidInterfaceCapTsukuren1406 mInstans = null;
	private AudioManager mAudioManager;
	
	public BroadcastReceiver	mReceiver;
	
	/**
	 * True when no wired headset is on. Each accepted plug broadcast sets it, and onCreate and
	 * onResume reset it from AudioManager.
	 */
	private boolean isHeadPhonePluggedOut = false;

	 /**
	  * Time of the last plug broadcast, dropped or not. It starts at object construction, so a
	  * broadcast within 50 ms of that is ignored.
	  */
	 private long oldTime = System.currentTimeMillis();
	 
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		AndroidInterfaceCapTsukuren1406.mInstans = this;
		super.onCreate(savedInstanceState);
		// Read by every audio method below, so it has to exist before any of them run.
		mAudioManager =(AudioManager)super.getSystemService (Context.AUDIO_SERVICE);
		
		initializeBroadCastReceiver();
		
		// Read from the device after registration, so the flag starts from the real headset state.
		isHeadPhonePluggedOut = ! mAudioManager.isWiredHeadsetOn();
	}
		
	protected void onResume() {
		super.onResume();
		
		// Plug changes while paused may have been missed, so reading the device again puts the
		// flag back in step.
		initHeadPhonePluggedOut();
	}

	protected void onDestroy() {
		// The receiver registered in onCreate goes with the activity.
		super.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Requests lasting music focus without a listener; restoreAudioFocus abandons it with the same
	 * null listener.
	 */
	public void setAudioFocus(){
		mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}
	
	public void restoreAudioFocus(){
		mAudioManager.abandonAudioFocus(null);
	}
		
	/**
	 * Same device read as onCreate, usable whenever the flag may have drifted from the real state.
	 */
	public void initHeadPhonePluggedOut(){
		isHeadPhonePluggedOut = ! mAudioManager.isWiredHeadsetOn();
	}
	
	
	
	private void initializeBroadCastReceiver() {
		 
		 mReceiver  = new BroadcastReceiver  () {
				@Override
				public void onReceive	(Context context, Intent intent)
				{
					//前回の呼び出しから50ミリ秒未満の場合は無視する。
					long newTime = System.currentTimeMillis();
					long margin = newTime - oldTime;
					 // The gap is measured from the previous event even when that one was dropped.
					 // With broadcasts at 0, 40 and 80 ms after a long quiet spell, only the one
					 // at 0 is handled.
					 if( margin < 50 ){
						oldTime = newTime;
						return;
					 }else{
						oldTime = newTime;
					 }
					 
						// With no state extra the value is 0 and is treated as unplugged.
						int state = intent.getIntExtra("state", 0);
						// Each accepted event reads the intent's state, and Unity is told of a
						// change only while the window has focus.
						if( (UnityPlayer.currentActivity.hasWindowFocus() )  &&      (isHeadPhonePluggedOut == false) && (state == 0) ){
							isHeadPhonePluggedOut = true;
							UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnHeadPhonePluggedOut", "");
						}else	if( (UnityPlayer.currentActivity.hasWindowFocus() )  &&      (isHeadPhonePluggedOut == true) && (state == 1) ){
							isHeadPhonePluggedOut = false;
							UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnHeadPhonePluggedIn", "");
						}else{
							// Without focus, or with no change, the flag just takes the intent's
							// state.
							isHeadPhonePluggedOut = (state == 0);
						}
					
				}//end, onReceive()
			};//end, BroadCastReceiver
		
			
			// The filter admits only headset plug broadcasts.
			IntentFilter receiverFilter  = new IntentFilter ();
			
			receiverFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			
			super.registerReceiver (mReceiver, receiverFilter );

	}
		
	public void SetMuteOFF(){
	     mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}
	

	//音量ボタンを押したときの処理。
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		
		// Both keys raise the music stream by one index, held at the maximum. With max 15 and
		// current 15 the index drops to 14 so that 15 is set; with current 3, 4 is set. Flags 0
		// show no volume UI.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))

		{
		         int nowVolIndex = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		         int maxVolIndex = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		         //設定する音量が最大値を超えないようにする。
		         
		         if(nowVolIndex+1 > maxVolIndex)
		         {
		        	 nowVolIndex = maxVolIndex - 1;
		         }
		         mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nowVolIndex + 1, 0);

			// Sent for each volume key press, after the new volume is set.
			UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnVolumeButtonPressed", "");
		}
	    // All keys still reach the superclass handler afterwards.
	    return super.onKeyDown(keyCode, event);
	}
	
	//**************************************************
	public void GeneratePop( final String title,  final String mess, final String yes, final String no, final String nextNo){
	        final Activity activity = UnityPlayer.currentActivity;
	        // AlertDialog must be made on the UI thread, so the building is posted there.
	        activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {

	            	// The button codes sent to SetResult are 0 for the positive yes, 1 for the
	            	// neutral no and 2 for the negative nextNo.
	            	DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener(){
        				public void onClick(DialogInterface dialog, int which) {
        					
	              			UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "0");
        				}
        			};

        			DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener(){
        				public void onClick(DialogInterface dialog, int which) {
        					
        					UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "1");
        					
        				}
        			};
        			
        			DialogInterface.OnClickListener listener3 = new DialogInterface.OnClickListener(){
        				public void onClick(DialogInterface dialog, int which) {
        					
	              			UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "2");
        					
        				}
        			};
        			
        			// アラートダイアログ表示
        			AlertDialog dialog = new AlertDialog.Builder(activity)
        					.setTitle(title)
        					.setMessage(mess)
        					.setPositiveButton(yes, listener1)
        					.setNeutralButton(no, listener2)
        					.setNegativeButton(nextNo, listener3)
        					.show();

        			//ダイアログの外部タッチなどでキャンセルしないようにする
        			dialog.setCanceledOnTouchOutside(false);
        			// With cancel off, only a button can close the dialog, so Unity always
        			// receives one of the three codes.
        			dialog.setCancelable(false);
        			
	            }
	        });
	}
}
