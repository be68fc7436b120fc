package jp.co.cyroRia.FPTsukuren1406;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jp.co.melvinor.android.calcuboid.AndroidInterfaceCapTsukuren1406;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

/** What both activities do, launched under Robolectric with the Unity stand-in. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundEnvInterfaceTest {
	/**
	 * Each array holds one constructor argument, and the name pattern labels each run with that
	 * class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> activities() {
		return Arrays.asList(new Object[][] {
				{ AndroidInterface1406.class }, { AndroidInterfaceCapTsukuren1406.class } });
	}

	/**
	 * The activity class for this run, handed in by the parameterized runner.
	 */
	private final Class<? extends Activity> type;

	public SoundEnvInterfaceTest(Class<? extends Activity> type) {
		this.type = type;
	}

	private AudioManager audio() {
		return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
	}

	/** Calls a method by name, as a Unity script does. */
	static void call(Activity activity, String name, String... args) throws Exception {
		// Every argument is a String, so the lookup is by name and argument count: five strings
		// find GeneratePop(String, String, String, String, String). getMethod only finds public
		// methods, and invoke wraps anything the method throws in InvocationTargetException.
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		Method method = activity.getClass().getMethod(name, types);
		method.invoke(activity, (Object[]) args);
	}

	/** What reached "SoundEnvInterface" so far, read back from the stand-in's log. */
	private static List<String> sent() {
		List<String> out = new ArrayList<>();
		// Messages are kept in the order they were logged, so the assertions also check order.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			out.add(item.msg);
		}
		return out;
	}

	/** Sends a plug broadcast with the given state (1 in, 0 out) once 50 ms have passed since the last one. */
	private static void plug(int state) throws InterruptedException {
		// 60 ms leaves a margin over the 50 ms gap, so the broadcast is not dropped as a repeat.
		Thread.sleep(60);
		plugNow(state);
	}

	private static void plugNow(int state) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		// The broadcast is only queued until the main looper runs it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ActivityController<? extends Activity> launch(boolean headsetOn) {
		audio().setWiredHeadsetOn(headsetOn);
		// Focus is given because, as the plug test shows, a plug change received without focus is
		// not sent.
		return Robolectric.buildActivity(type).setup().windowFocusChanged(true);
	}

	@Test
	public void launchRegistersReceiverAndDestroyDropsIt() throws Exception {
		ActivityController<? extends Activity> controller = launch(true);
		assertSame(controller.get(), UnityPlayer.currentActivity);
		Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(plug));
		plug(0);
		// The activity was launched with the headset in, so pulling it out is a change and is
		// reported.
		assertEquals(List.of("SoundEnvInterface.OnHeadPhonePluggedOut()"), sent());
		controller.pause().stop().destroy();
		// After destroy, no receiver is left for the plug action.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(plug));
	}

	@Test
	public void plugReadsStateAndDropsQuickRepeats() throws Exception {
		ActivityController<? extends Activity> controller = launch(false);
		// The state it already has, as a sticky broadcast repeats it: nothing to tell.
		plug(0);
		plug(1);
		plug(0);
		// Straight after the one before: dropped.
		plugNow(1);
		assertEquals(List.of("SoundEnvInterface.OnHeadPhonePluggedIn()",
				"SoundEnvInterface.OnHeadPhonePluggedOut()"), sent());

		// Without focus the flag silently takes the state: in, so the next focused "out" is told.
		controller.windowFocusChanged(false);
		// Unfocused, the "in" state is taken silently, and the log still holds two entries.
		plug(1);
		assertEquals(2, sent().size());
		controller.windowFocusChanged(true);
		plug(0);
		// The earlier unfocused "in" is what makes this "out" a change worth reporting.
		assertEquals("SoundEnvInterface.OnHeadPhonePluggedOut()", sent().get(2));
	}

	@Test
	public void resumeReadsHeadsetAgain() throws Exception {
		ActivityController<? extends Activity> controller = launch(false);
		controller.pause();
		audio().setWiredHeadsetOn(true);
		// While paused, the headset is switched on. Unless resume reads the headset again, the
		// activity would still hold "out" and plug(0) would send nothing.
		controller.resume();
		plug(0);
		assertEquals(List.of("SoundEnvInterface.OnHeadPhonePluggedOut()"), sent());
	}

	@Test
	public void volumeKeysWriteMusicAndTellUnity() throws Exception {
		Activity activity = launch(false).get();
		AudioManager audio = audio();
		shadowOf(audio).setStreamMaxVolume(15);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		// With music at 7 of 15, volume up moves it to 8.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// With music already at the maximum of 15, volume down is expected to leave it at 15, and
		// both key presses are still reported.
		assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(List.of("SoundEnvInterface.OnVolumeButtonPressed()",
				"SoundEnvInterface.OnVolumeButtonPressed()"), sent());

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// Any other key leaves the volume at 3 and sends nothing, so the count stays at 2.
		activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(2, sent().size());
	}

	@Test
	public void audioFocusIsRequestedAndAbandoned() throws Exception {
		Activity activity = launch(false).get();
		ShadowAudioManager shadow = shadowOf(audio());
		call(activity, "setAudioFocus");
		assertEquals(AudioManager.STREAM_MUSIC, shadow.getLastAudioFocusRequest().streamType);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadow.getLastAudioFocusRequest().durationHint);

		// A focus is abandoned here first, so the shadow has a listener on record before
		// restoreAudioFocus runs.
		audio().abandonAudioFocus(change -> { });
		call(activity, "restoreAudioFocus");
		assertNull(shadow.getLastAbandonedAudioFocusListener());
	}

	@Test
	public void setMuteOffUnmutesMusic() throws Exception {
		Activity activity = launch(false).get();
		// Music is muted first so the effect of SetMuteOFF can be seen.
		shadowOf(audio()).setIsStreamMute(AudioManager.STREAM_MUSIC, true);
		call(activity, "SetMuteOFF");
		assertFalse(audio().isStreamMute(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void dialogSendsChoiceAndCannotBeCancelled() throws Exception {
		Activity activity = launch(false).get();
		int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE };
		// The dialog is opened afresh for each button. Positive, neutral and negative are expected
		// to send 0, 1 and 2, in that order.
		for (int button : buttons) {
			call(activity, "GeneratePop", "Title", "Message", "Yes", "No", "Next");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Title", shadowOf(dialog).getTitle().toString());
			assertEquals("Message", shadowOf(dialog).getMessage().toString());
			assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
			assertEquals("Next", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			assertFalse(shadowOf(dialog).isCancelable());
			assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
			dialog.getButton(button).performClick();
			// The click's handler is queued on the main looper, and it only reaches the log once
			// the looper is drained.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(List.of("SoundEnvInterface.SetResult(0)", "SoundEnvInterface.SetResult(1)",
				"SoundEnvInterface.SetResult(2)"), sent());
	}
}
