/*
 * Robolectric tests of the talk screen, started the way the app starts: MainActivity sets up the
 * first work and talk, and its forwarded intent opens ContentActivity. setUp pauses AsyncTask
 * execution and the Choreographer, so background tasks run only at executor.runAll() and frames
 * only when idle() advances the clock. Tests therefore idle after each action and run the executor
 * before checking renumbering or saved images. Helpers post comments, find rows and popup menus,
 * pick images and press dialog buttons. Each test then checks both the stored Content, Comment and
 * Picture rows and the drawn list.
 */
package com.telmelio.talknovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.view.MenuItem;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.telmelio.imageutil.CapturableListView;
import com.telmelio.talknovel.Model.Character;
import com.telmelio.talknovel.Model.Comment;
import com.telmelio.talknovel.Model.Content;
import com.telmelio.talknovel.Model.Picture;
import com.telmelio.talknovel.Model.Talk;
import com.telmelio.talknovel.Model.TalkConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {
    /**
     * Holds queued AsyncTask work without running it until runAll is called.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private Intent intent;
    private ActivityController<ContentActivity> controller;
    private ContentActivity activity;
    private Talk talk;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // With frames paused, layout and drawing happen only when the main looper's clock moves,
        // which is what idle() does.
        ShadowChoreographer.setPaused(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        intent = shadowOf(main).getNextStartedActivity();
        // This is the same lookup MainActivity uses, so it finds the talk the intent names.
        talk = Talk.findAll().get(0);
        controller = Robolectric.buildActivity(ContentActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The self character and another one, as the character list makes them, then back. */
    private void addCharacters() {
        // Follows the character list screen's rule: the first character, 太郎, becomes self and the
        // second, 花子, an ordinary character; spinner indexes 0 and 1 follow that order.
        for (String name : new String[]{"太郎", "花子"}) {
            Character character = new Character(name, Character.existsBySelfOnWork(talk.work)
                    ? Character.TYPE_CHARACTER : Character.TYPE_OWN);
            character.work = talk.work;
            character.save();
        }
        // Pausing and resuming make the talk screen reload its characters into the spinner.
        controller.pause().resume();
        idle();
    }

    /** Frames run only as the clock advances. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void post(int speaker, String body) {
        // A negative speaker keeps whatever the spinner or the narrator toggle already selects.
        if (speaker >= 0) ((Spinner) activity.findViewById(R.id.character_spinner)).setSelection(speaker);
        input().setText(body);
        activity.findViewById(R.id.sendCommentButton).performClick();
        idle();
    }

    /** The rows' comment views share the id of the input, so it is looked up beside its button. */
    private EditText input() {
        return ((View) activity.findViewById(R.id.sendCommentButton).getParent()).findViewById(R.id.comment);
    }

    private List<Content> contents() {
        return Content.findByTalkOrderByOrderNum(talk);
    }

    private CapturableListView list() {
        return activity.findViewById(R.id.content_list_view);
    }

    private View row(int position) {
        idle();
        // Only visible rows are children, so the position is shifted by the first visible one; an
        // index outside the children gives null.
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    private void tapRow(int position) {
        // The row's adapter id is passed so the list's item-click listener sees what a real tap
        // would send.
        list().performItemClick(row(position), position, list().getAdapter().getItemId(position));
        idle();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private ListView menu() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Descends through the first children of the newest popup until it reaches the menu's
        // list.
        View view = popup.getContentView();
        while (!(view instanceof ListView)) view = ((ViewGroup) view).getChildAt(0);
        return (ListView) view;
    }

    private List<Integer> menuIds() {
        ListAdapter adapter = menu().getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) ids.add(((MenuItem) adapter.getItem(i)).getItemId());
        return ids;
    }

    private void choose(int itemId) {
        // The item is found by id because its position depends on which items the tapped row's
        // menu shows.
        menu().performItemClick(null, menuIds().indexOf(itemId), 0);
        idle();
    }

    private Uri image(String name, int width, int height) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real PNG of the given size to the cache folder and returns its file uri, to
            // be fed into the picker result.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private void click(DialogInterface dialog, int button) {
        // Dialogs here may be AppCompat or platform AlertDialogs, including TimePickerDialog, and
        // the button lookup differs by class.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((AlertDialog) dialog).getButton(button).performClick();
        }
        idle();
    }

    @Test
    public void commentsLandInOrderAsCharactersAndNarrator() {
        post(-1, "まだ誰もいない");
        // With no characters, a post only shows the prompt to create one and stores nothing.
        assertEquals("キャラクターが居ません。歯車マークをタップしてキャラクターを作成しましょう", ShadowToast.getTextOfLatestToast());
        assertTrue(contents().isEmpty());

        addCharacters();
        assertEquals(2, ((Spinner) activity.findViewById(R.id.character_spinner)).getCount());
        // A whitespace-only body is refused with a toast.
        post(0, "  ");
        assertEquals("文章がありません", ShadowToast.getTextOfLatestToast());
        assertTrue(contents().isEmpty());

        post(0, "おはよう");
        post(1, "こんにちは");
        // The target button hides the speaker picker and switches posts to the narrator; pressing
        // it again restores the picker.
        activity.findViewById(R.id.target_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.spinner_wrap).getVisibility());
        post(-1, "朝が来た");
        activity.findViewById(R.id.target_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner_wrap).getVisibility());

        List<Content> contents = contents();
        assertEquals(3, contents.size());
        String[] bodies = {"おはよう", "こんにちは", "朝が来た"};
        for (int i = 0; i < 3; i++) {
            assertEquals(bodies[i], contents.get(i).comment().body);
            // Each appended post takes the next multiple of 1000: 1000, 2000, 3000.
            assertEquals(1000 * (i + 1), contents.get(i).order_num);
            // A new post starts with looked set to 1 and a time written as two-digit hours and
            // minutes.
            assertEquals(1, contents.get(i).looked);
            assertTrue(contents.get(i).created.matches("\\d\\d:\\d\\d"));
        }
        assertEquals(Character.TYPE_NARRATOR, contents.get(2).character.type);
        // The input is cleared after each successful post.
        assertEquals("", input().getText().toString());

        assertEquals("太郎", text(row(0), R.id.character_name));
        // The self speaker's row has a self_image view, while another character's row has an image
        // view.
        assertNotNull(row(0).findViewById(R.id.self_image));
        assertEquals("花子", text(row(1), R.id.character_name));
        assertNotNull(row(1).findViewById(R.id.image));
        assertEquals("朝が来た", text(row(2), R.id.content));
        // the rows' comment widths settle, so nothing keeps asking for layout
        assertFalse(activity.getWindow().getDecorView().isLayoutRequested());
    }

    /**
     * Robolectric's legacy graphics tell a decoded file from the placeholder resource by name.
     * The picture must also be laid out with room to show.
     */
    private String pictureOf(View row) {
        // The picture is the first child inside the row's content layout.
        ImageView picture = (ImageView) ((LinearLayout) row.findViewById(R.id.content)).getChildAt(0);
        assertTrue(picture.getWidth() > 0 && picture.getHeight() > 0);
        return shadowOf(((BitmapDrawable) picture.getDrawable()).getBitmap()).getDescription();
    }

    private void pick(Intent pick, Uri picture) {
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        idle();
    }

    @Test
    public void picturesArePostedChangedAndDeleted() throws IOException {
        addCharacters();
        ((Spinner) activity.findViewById(R.id.character_spinner)).setSelection(1);
        // 花子, at spinner index 1, posts the first picture; 太郎, as self, posts the second.
        activity.findViewById(R.id.picture).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri first = image("first.png", 300, 240);
        pick(pick, first);
        ((Spinner) activity.findViewById(R.id.character_spinner)).setSelection(0);
        activity.findViewById(R.id.picture).performClick();
        pick(shadowOf(activity).getNextStartedActivityForResult().intent, image("own.png", 60, 90));

        Content content = contents().get(0);
        // Content 0 holds 花子's picture, and both rows show bitmaps decoded from a file descriptor
        // rather than the placeholder.
        assertEquals(first.toString(), content.picture().uri);
        assertTrue(pictureOf(row(0)).startsWith("Bitmap for fd:"));
        assertNotNull(row(1).findViewById(R.id.self_image));
        assertTrue(pictureOf(row(1)).startsWith("Bitmap for fd:"));

        tapRow(0);
        // Row 0 belongs to a character who is not self, so its menu has no read-count item.
        assertFalse(menuIds().contains(R.id.look));
        choose(R.id.select_picture);
        Intent change = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri second = image("second.png", 30, 20);
        pick(change, second);
        // Changing the picture replaces the uri on the same content row instead of adding a new
        // content.
        assertEquals(2, contents().size());
        assertEquals(second.toString(), Content.load(Content.class, content.getId()).picture().uri);
        assertTrue(pictureOf(row(0)).startsWith("Bitmap for fd:"));

        tapRow(0);
        choose(R.id.delete_picture);
        // Deleting removes the content together with its Picture row, leaving only the other
        // picture.
        assertEquals(1, contents().size());
        assertEquals(1, new com.activeandroid.query.Select().from(Picture.class).execute().size());
    }

    @Test
    public void commentMenuDeletesEditsAndSetsReadCountAndTime() {
        addCharacters();
        post(0, "一");
        post(1, "二");
        activity.findViewById(R.id.target_button).performClick();
        post(-1, "三");

        // Row 0 is the self character's post and shows the read mark.
        assertEquals("既読", text(row(0), R.id.looked));
        tapRow(0);
        // Only the self character's row offers both the read-count and time items; another
        // character's row lacks the read count, and the narrator's row lacks both.
        assertTrue(menuIds().contains(R.id.look) && menuIds().contains(R.id.time));
        choose(R.id.look);
        AlertDialog look = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) look.findViewById(R.id.number_picker)).setValue(0);
        // Setting the read count to 0 clears the read label.
        click(look, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, contents().get(0).looked);
        assertEquals("", text(row(0), R.id.looked));

        tapRow(0);
        choose(R.id.time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The chosen 9:05 is stored and shown zero-padded as 09:05.
        time.updateTime(9, 5);
        click(time, DialogInterface.BUTTON_POSITIVE);
        assertEquals("09:05", contents().get(0).created);
        assertEquals("09:05", text(row(0), R.id.time));

        tapRow(1);
        assertFalse(menuIds().contains(R.id.look));
        choose(R.id.edit_comment);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText body = edit.findViewById(R.id.modify_comment);
        assertEquals("二", body.getText().toString());
        body.setText(" ");
        // A whitespace-only edit is refused with a toast, and the stored body stays as it was.
        click(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals("内容がありません", ShadowToast.getTextOfLatestToast());
        assertEquals("二", contents().get(1).comment().body);
        tapRow(1);
        choose(R.id.edit_comment);
        edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.modify_comment)).setText("二つ目");
        click(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals("二つ目", text(row(1), R.id.comment));

        tapRow(2);
        assertFalse(menuIds().contains(R.id.look) || menuIds().contains(R.id.time));
        // Deleting the narrator's post removes its Content and its Comment, leaving two of each.
        choose(R.id.delete_comment);
        assertEquals(2, contents().size());
        assertEquals(2, Comment.findAll().size());
    }

    @Test
    public void insertAboveLandsBetweenNeighboursAndRenumbersAnExhaustedGap() {
        addCharacters();
        post(1, "A");
        post(1, "C");
        tapRow(1);
        // Insert above adds a placeholder row at position 1 with no comment view; tapping the
        // placeholder removes it again.
        choose(R.id.up_insert);
        assertEquals(3, list().getAdapter().getCount());
        assertNull(row(1).findViewById(R.id.comment));
        tapRow(1);
        assertEquals(2, list().getAdapter().getCount());

        tapRow(1);
        choose(R.id.up_insert);
        // With the gap open, B lands midway between A at 1000 and C at 2000, so its order is 1500.
        post(1, "B");
        List<Content> contents = contents();
        assertEquals("B", contents.get(1).comment().body);
        assertEquals(1500, contents.get(1).order_num);

        // Forcing B to 1001 leaves no whole number between A and B, and resuming reloads the list
        // in that order.
        contents.get(1).order_num = 1001;
        contents.get(1).save();
        controller.pause().resume();
        tapRow(1);
        choose(R.id.up_insert);
        post(1, "A2");
        // The renumbering runs as a queued background task, so it is flushed first; afterwards
        // every row is 1000 apart again in list order, and the adapter's list matches the store.
        executor.runAll();
        idle();
        contents = contents();
        String[] bodies = {"A", "A2", "B", "C"};
        for (int i = 0; i < 4; i++) {
            assertEquals(bodies[i], contents.get(i).comment().body);
            assertEquals(1000 * (i + 1), contents.get(i).order_num);
            assertEquals(bodies[i], ((Content) list().getAdapter().getItem(i)).comment().body);
        }
    }

    @Test
    public void settingsMenuHidesMarksPerTalkAndOpensTheCharacterList() {
        addCharacters();
        post(0, "一");
        // Each pair holds the hide item and the matching show item, for time, read mark and self
        // image.
        int[][] items = {{R.id.hide_time, R.id.visible_time}, {R.id.hide_looked, R.id.visible_looked},
                {R.id.hide_self_image, R.id.visible_self_image}};
        for (int[] pair : items) {
            activity.findViewById(R.id.config).performClick();
            choose(pair[0]);
        }
        assertEquals("", text(row(0), R.id.time));
        assertEquals("", text(row(0), R.id.looked));
        assertEquals(View.GONE, row(0).findViewById(R.id.self_image).getVisibility());
        TalkConfig config = talk.talk_config();
        // The hidden marks are saved in the talk's TalkConfig, not only on screen.
        assertFalse(config.isTimeVisible() || config.isLookedVisible() || config.isSelfImageVisible());

        // A fresh screen built from the same intent reads the saved config and keeps the marks
        // hidden.
        activity = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        assertEquals("", text(row(0), R.id.time));
        for (int[] pair : items) {
            activity.findViewById(R.id.config).performClick();
            choose(pair[1]);
        }
        assertTrue(text(row(0), R.id.time).matches("\\d\\d:\\d\\d"));
        assertEquals("既読", text(row(0), R.id.looked));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.self_image).getVisibility());

        activity.findViewById(R.id.config).performClick();
        choose(R.id.go_to_character_list);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CharacterListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(talk.work.getId().longValue(), next.getLongExtra(ContentActivity.WORK_ID, 0L));
        // CONTENT_ID carries the talk's id, which the character list screen loads as its Talk.
        assertEquals(talk.getId().longValue(), next.getLongExtra(ContentActivity.CONTENT_ID, 0L));
    }

    private MaterialShowcaseView overlay(Activity activity) {
        // Advances the clock half a second, then looks for the overlay among the decor view's
        // children; null means none is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) return (MaterialShowcaseView) decor.getChildAt(i);
        }
        return null;
    }

    @Test
    public void tutorialShowsOnTheFirstStartOnlyAndReplaysOnTap() {
        MaterialShowcaseView first = overlay(activity);
        assertNotNull(first);
        // Releasing a touch on the overlay moves to the next step, which is shown as a new overlay
        // view.
        first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        MaterialShowcaseView second = overlay(activity);
        assertNotNull(second);
        assertTrue(second != first);

        ContentActivity again = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        // A second start of the screen shows no tutorial, but the showcase button replays it.
        assertNull(overlay(again));
        again.findViewById(R.id.showcase_button).performClick();
        assertNotNull(overlay(again));
    }

    @Test
    public void captureAsksForPermissionThenSavesTheChosenRangeAsOnePng() {
        activity.findViewById(R.id.capture_button).performClick();
        // Without the storage permission, the capture button only requests it and does not enter
        // range selection.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(list().isPrepare());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.capture_button).performClick();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // With the permission granted but no contents, the dialog's positive button stops with a
        // toast.
        assertEquals("内容がなかったので処理を中断しました", ShadowToast.getTextOfLatestToast());
        assertFalse(list().isPrepare());

        addCharacters();
        post(1, "一");
        post(1, "二");
        post(1, "三");
        activity.findViewById(R.id.capture_button).performClick();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Once there are contents, the same button enters range selection, and the showcase button
        // is refused while it lasts.
        assertTrue(list().isPrepare());
        activity.findViewById(R.id.showcase_button).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("スクリーンショット時はこの機能は使えません"));

        tapRow(1);
        tapRow(0);
        // Choosing row 0 after row 1 is refused with a toast asking for a row below the first;
        // tapping row 1 again then ends the selection.
        assertEquals("最初に選択したところより下を選んでください", ShadowToast.getTextOfLatestToast());
        tapRow(1);
        assertFalse(list().isPrepare());
        activity.findViewById(R.id.capture_button).performClick();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.capture_button).performClick();
        // Pressing capture again during selection leaves selection mode.
        assertFalse(list().isPrepare());

        activity.findViewById(R.id.capture_button).performClick();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // After the negative button, taps on rows 0 and 2 set the range; once the queued task
        // runs, a single PNG named after the talk title is in the TalkNovel pictures folder.
        tapRow(0);
        tapRow(2);
        executor.runAll();
        idle();
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "TalkNovel").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith(talk.title + "_") && files[0].getName().endsWith(".png"));
        assertTrue(files[0].length() > 0);

        Character speaker = contents().get(0).character;
        for (int i = 0; i < 198; i++) {
            Content content = new Content();
            content.talk = talk;
            content.character = speaker;
            content.save();
            // At i == 36 the talk holds 3 + 37 = 40 contents, so rows 0 to 39 cover the whole
            // list, and this capture must add a second file.
            if (i == 36) {
                // a range wider than the screen, with rows between that were never drawn
                controller.pause().resume();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                activity.findViewById(R.id.capture_button).performClick();
                click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
                list().setSelection(0);
                tapRow(0);
                list().setSelection(39);
                tapRow(39);
                executor.runAll();
                assertEquals(2, files[0].getParentFile().listFiles().length);
            }
        }
        controller.pause().resume();
        activity.findViewById(R.id.capture_button).performClick();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // With 3 + 198 = 201 contents, the capture stops right after the dialog with a toast and
        // leaves selection mode.
        assertEquals("内容が多すぎてクラッシュしそうだったので処理を中断しました", ShadowToast.getTextOfLatestToast());
        assertFalse(list().isPrepare());
    }
}
