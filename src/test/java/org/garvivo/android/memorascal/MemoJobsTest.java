/*
 * Exercises MainActivity's memo features through Robolectric: the input dialog, voice input and
 * the preview editor. It also covers the tools dialog's copy, share, text size, opacity, text
 * colour and status-bar options. Each test stores preferences, launches, taps views found in the
 * decor view or the top dialog, and reads results back from prefs() and the visible views. A
 * widget launch is simulated by a data URI carrying the widget id, which selects the memo slot the
 * screens act on.
 */
package org.garvivo.android.memorascal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.garvivo.android.memorascal.ui.MemoEditActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MemoJobsTest extends AppTestBase {

    /** A widget's tap, on a launch after the first. */
    private static Intent widgetIntent(int id) {
        prefs().setLaunchNum(1);
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setData(ContentUris.withAppendedId(Uri.parse("memorascal://widget"), id));
    }

    /**
     * Opens the input dialog and returns its content once the delayed cursor move has run.
     */
    private static View openInput(MainActivity a) {
        click(root(a), R.id.LayoutInput);
        // the cursor moves to the end 100 ms after opening
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return dialogContent();
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    @Test
    public void inputDialogCountsClearsAndSaves() {
        prefs().setMemo(0, "ab");
        MainActivity a = launch();
        View d = openInput(a);
        EditText edit = d.findViewById(R.id.EditMemo);

        // Clear empties the field, and the counter shows the full 10000.
        click(d, R.id.LayoutClear);
        assertEquals("", edit.getText().toString());
        assertEquals(a.getString(R.string.memo_limit, 10000), text(d, R.id.TextLimit));
        edit.setText("Buy tea");
        // "Buy tea" has 7 characters, so 10000 - 7 = 9993; the counter follows each edit, while
        // the stored memo stays "ab" until Save.
        assertEquals(a.getString(R.string.memo_limit, 9993), text(d, R.id.TextLimit));
        assertEquals("ab", prefs().getMemo(0));

        // Save closes the dialog, stores slot 0 and refreshes the main preview.
        click(d, R.id.LayoutSave);
        assertNull(dialogContent());
        assertEquals("Buy tea", prefs().getMemo(0));
        assertEquals("Buy tea", text(root(a), R.id.TextPreviewMemo));
    }

    @Test
    public void voiceGoesInAtCursorAndToastsWithoutRecognizer() {
        prefs().setMemo(0, "ab");
        MainActivity a = launch();
        EditText edit = openInput(a).findViewById(R.id.EditMemo);
        // Puts the cursor between "a" and "b".
        edit.setSelection(1);

        click(dialogContent(), R.id.LayoutVoice);
        // Voice input starts the speech recognizer for a result; the result is fed back as if the
        // recognizer had returned "X".
        var started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(List.of("X")));
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result);
        // 50 ms of looper time pass before the field is read; the text lands at the cursor, giving
        // "aXb".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals("aXb", edit.getText().toString());

        // From here on, Robolectric only starts activities that something can resolve; with no
        // recognizer installed, the same tap shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(dialogContent(), R.id.LayoutVoice);
        assertEquals(a.getString(R.string.memo_no_input_speak), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewOpensEditorThatStoresThatMemo() {
        prefs().setMemo(7, "old");
        // Launching for widget 7 makes the screen work on slot 7.
        MainActivity a = launch(widgetIntent(7));
        click(root(a), R.id.LayoutPreview);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(MemoEditActivity.class.getName(), started.getComponent().getClassName());
        // The default of 0 would fail the check, so the extra must really be present.
        assertEquals(7, started.getIntExtra("extra_appwidget_id", 0));

        var edit = Robolectric.buildActivity(MemoEditActivity.class, started).setup().get();
        EditText field = edit.findViewById(R.id.EditMemo);
        assertEquals("old", field.getText().toString());
        field.setText("new");
        // Save stores the edited text in slot 7 and finishes the editor.
        click(root(edit), R.id.ButtonSave);
        assertEquals("new", prefs().getMemo(7));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void toolsCopyAndShareTheMemo() {
        prefs().setMemo(0, "hi");
        MainActivity a = launch();
        click(root(a), R.id.LayoutTools);
        // Copy puts the memo on the clipboard as the first clip item and shows a toast.
        click(dialogContent(), R.id.LayoutClipboard);
        var clip = a.getSystemService(ClipboardManager.class);
        assertEquals("hi", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.copied_clipboard), ShadowToast.getTextOfLatestToast());

        click(root(a), R.id.LayoutTools);
        // The started intent itself is ACTION_SEND, so no chooser wraps it.
        click(dialogContent(), R.id.LayoutShare);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("hi", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void textSizeGoesThroughReviewAndEnableThenStores() {
        MainActivity a = launch();
        click(root(a), R.id.LayoutTools);
        click(dialogContent(), R.id.LayoutTextSize);
        // Before the size option is enabled, the first screen asks for a review, and the review
        // button opens the store page for this package.
        click(dialogContent(), R.id.ButtonReview);
        assertEquals("market://details?id=" + a.getPackageName(),
                shadowOf(a).getNextStartedActivity().getDataString());

        click(root(a), R.id.LayoutTools);
        click(dialogContent(), R.id.LayoutTextSize);
        // Next and then Close enable the option; the size choice then appears, and Xlarge with Yes
        // stores index 3 and sets the preview to 22 px.
        click(dialogContent(), R.id.ButtonNext);
        click(dialogContent(), R.id.ButtonClose);
        click(dialogContent(), R.id.RadioXlarge);
        click(dialogContent(), R.id.ButtonYes);
        assertEquals(3, prefs().getMemoTextSize(0));
        assertEquals(22f, ((TextView) a.findViewById(R.id.TextPreviewMemo)).getTextSize(), 0.01f);

        // once enabled, it opens the size choice at once
        click(root(a), R.id.LayoutTools);
        click(dialogContent(), R.id.LayoutTextSize);
        assertTrue(((CompoundButton) dialogContent().findViewById(R.id.RadioXlarge)).isChecked());
    }

    @Test
    public void opacityAndColourPanelsStoreApplyAndCloseOnBack() {
        MainActivity a = launch();
        click(root(a), R.id.LayoutTools);
        click(dialogContent(), R.id.LayoutOpacity);
        ((SeekBar) a.findViewById(R.id.SeekOpacity)).setProgress(45);
        assertEquals(75, prefs().getMemoOpacity(0));
        assertEquals(0.75f, a.findViewById(R.id.ImagePreviewSticky).getAlpha(), 0.001f);
        assertEquals(a.getString(R.string.opacity, 75), text(root(a), R.id.TextOpacity));

        click(root(a), R.id.LayoutTools);
        click(dialogContent(), R.id.LayoutTextColor);
        // The fifth swatch stores zero-based index 4 and colours the preview text with
        // text_color_05.
        click(root(a), R.id.ImageColor05);
        assertEquals(4, prefs().getMemoTextColorIndex(0));
        assertEquals(a.getColor(R.color.text_color_05),
                ((TextView) a.findViewById(R.id.TextPreviewMemo)).getCurrentTextColor());

        // Back is consumed while a panel is open and closes the newest one first: text colour,
        // then opacity.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(a.dispatchKeyEvent(back));
        assertEquals(View.GONE, a.findViewById(R.id.LayoutTextColor).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.LayoutOpacity).getVisibility());
        assertTrue(a.dispatchKeyEvent(back));
        assertEquals(View.GONE, a.findViewById(R.id.LayoutOpacity).getVisibility());
    }

    @Test
    public void statusBarToggleFollowsPermissionAndIsHiddenForWidget() {
        var app = RuntimeEnvironment.getApplication();
        var nm = app.getSystemService(NotificationManager.class);
        // With the permission granted, switching on stores the flag and posts one notification;
        // switching off clears the flag.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = launch();
        click(root(a), R.id.LayoutTools);
        CompoundButton toggle = dialogContent().findViewById(R.id.ToggleStatusbar);
        toggle.performClick();
        assertTrue(prefs().isNotificationEnabled());
        assertEquals(1, shadowOf(nm).size());
        toggle.performClick();
        assertFalse(prefs().isNotificationEnabled());

        // No permission request has been made so far; once the permission is denied, switching on
        // asks for it with request code 1 and leaves the toggle and the preference off.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(a).getLastRequestedPermission());
        toggle.performClick();
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        assertFalse(toggle.isChecked());
        assertFalse(prefs().isNotificationEnabled());

        // A widget launch hides the status-bar row in the tools dialog.
        MainActivity w = launch(widgetIntent(7));
        click(root(w), R.id.LayoutTools);
        assertEquals(View.GONE, dialogContent().findViewById(R.id.LayoutStatusBar).getVisibility());
    }
}
