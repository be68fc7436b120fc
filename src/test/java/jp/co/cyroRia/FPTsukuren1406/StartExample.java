package jp.co.cyroRia.FPTsukuren1406;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.List;

import jp.co.melvinor.android.calcuboid.AndroidInterfaceCapTsukuren1406;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches each activity as Android does and makes the calls that the game's Unity
 * scripts make. Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		for (Class<? extends Activity> type : List.of(AndroidInterface1406.class, AndroidInterfaceCapTsukuren1406.class)) {
			System.out.println("== starting " + type.getName());
			Activity activity = Robolectric.buildActivity(type).setup().get();
			SoundEnvInterfaceTest.call(activity, "setAudioFocus");
			SoundEnvInterfaceTest.call(activity, "SetMuteOFF");
			SoundEnvInterfaceTest.call(activity, "GeneratePop", "Title", "Message", "Yes", "No", "Next");
			// The player taps the first button: its choice goes on to Unity.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			SoundEnvInterfaceTest.call(activity, "restoreAudioFocus");
		}
	}
}
