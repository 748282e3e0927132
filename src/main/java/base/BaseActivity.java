package base;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.garvivo.android.memorascal.common.AppPreferences;

/**
 * Parent of the app's activities: the click feedback of its buttons.
 */
public class BaseActivity extends Activity {
    private static final long VIBRATION_MILLIS = 30;

    /**
     * Plays the key click while sound is on and vibrates briefly while vibration is on.
     */
    @SuppressWarnings("deprecation")
    public void playClickSound() {
        if (AppPreferences.getInstance().isSoundEnabled()) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
        if (AppPreferences.getInstance().isVibrationEnabled()) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MILLIS, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(VIBRATION_MILLIS);
            }
        }
    }
}
