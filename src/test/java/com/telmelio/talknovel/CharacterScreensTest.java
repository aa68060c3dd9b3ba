/*
 * Robolectric tests that drive the character list and edit screens from app start. openList goes
 * from MainActivity to ContentActivity to CharacterListActivity by replaying each started intent,
 * and keeps the later two controllers so tests can pause and resume them to force reloads. Rows
 * are built fresh from the adapters and characters are looked up by name in the store, so the
 * checks cover both what is shown and what was saved.
 */
package com.telmelio.talknovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telmelio.talknovel.Model.Character;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CharacterScreensTest {
    /**
     * Text color that the rows and the spinner use for the self character.
     */
    private static final int GREEN = Color.parseColor("#01ff13");

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<ContentActivity> content;
    private ActivityController<CharacterListActivity> list;

    private void openList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        content = Robolectric.buildActivity(ContentActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        content.get().findViewById(R.id.button_go_to_character_list).performClick();
        list = Robolectric.buildActivity(CharacterListActivity.class,
                shadowOf(content.get()).getNextStartedActivity()).setup();
    }

    private void add(String name) {
        ((EditText) list.get().findViewById(R.id.character_name)).setText(name);
        list.get().findViewById(R.id.add_character).performClick();
    }

    private View row(int i) {
        ListView lv = list.get().findViewById(R.id.character_list);
        // Asks the adapter for a new view instead of reading a laid-out child, so the row reflects
        // the adapter's current data without a layout pass.
        return lv.getAdapter().getView(i, null, lv);
    }

    private Spinner spinner() {
        // Pausing and resuming the talk screen makes it reload its characters before the spinner
        // is read.
        content.pause().resume();
        return content.get().findViewById(R.id.character_spinner);
    }

    private static View spinnerRow(Spinner s, int i) {
        return s.getAdapter().getView(i, null, s);
    }

    private static TextView name(View row) {
        return row.findViewById(R.id.name);
    }

    private static Character named(String name) {
        // Returns the first character with exactly that name, or null when none matches.
        for (Character c : Character.findAll()) if (name.equals(c.name)) return c;
        return null;
    }

    @Test
    public void listAddsSwapsSelfAndDeletes() {
        openList();
        add("  ");
        assertEquals("名前を入力してください", ShadowToast.getTextOfLatestToast());
        // The list screen refuses the blank name, so the store still holds only the one character
        // that existed before any add.
        assertEquals(1, Character.findAll().size()); // only the narrator
        add("Aki");
        add("Ben");
        // The first character added becomes self because no self existed yet; the second becomes
        // an ordinary character.
        assertEquals(Character.TYPE_OWN, named("Aki").type);
        assertEquals(Character.TYPE_CHARACTER, named("Ben").type);
        assertEquals("Aki", name(row(0)).getText().toString());
        assertEquals(GREEN, name(row(0)).getCurrentTextColor());
        // The make-self button is hidden on the self row and shown on every other row.
        assertEquals(View.GONE, row(0).findViewById(R.id.to_self).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.to_self).getVisibility());
        assertEquals(GREEN, name(spinnerRow(spinner(), 0)).getCurrentTextColor());

        // Making Ben self demotes Aki, so exactly one self remains, and the green color and the
        // button visibility move with it.
        row(1).findViewById(R.id.to_self).performClick();
        assertEquals(Character.TYPE_CHARACTER, named("Aki").type);
        assertEquals(Character.TYPE_OWN, named("Ben").type);
        assertEquals(GREEN, name(row(1)).getCurrentTextColor());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.to_self).getVisibility());

        row(0).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Work posted by the confirm button runs only once the main looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, named("Aki"));
        assertEquals(1, ((ListView) list.get().findViewById(R.id.character_list)).getCount());
        assertEquals("Ben", name(row(0)).getText().toString());

        // After the delete, the spinner holds only Ben, still colored as self.
        Spinner s = spinner();
        assertEquals(1, s.getCount());
        assertEquals("Ben", name(spinnerRow(s, 0)).getText().toString());
        assertEquals(GREEN, name(spinnerRow(s, 0)).getCurrentTextColor());
    }

    @Test
    public void modifyRenamesAndSetsImage() throws Exception {
        openList();
        add("Aki");
        row(0).findViewById(R.id.modify).performClick();
        ModifyCharacterActivity m = Robolectric.buildActivity(ModifyCharacterActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        EditText name = m.findViewById(R.id.name);
        assertEquals("Aki", name.getText().toString());
        name.setText("");
        m.findViewById(R.id.save).performClick();
        assertEquals("名前を入力してください", ShadowToast.getTextOfLatestToast());
        // A blank name keeps the edit screen open and leaves the stored name unchanged.
        assertFalse(m.isFinishing());
        assertEquals("Aki", named("Aki").name);

        m.findViewById(R.id.select_image).performClick();
        Intent pick = shadowOf(m).getNextStartedActivityForResult().intent;
        // The test platform is KitKat or later, so the document picker is chosen.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File file = tmp.newFile("face.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 60x40 PNG is written so that the picked file can be decoded.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(file);
        // Delivering the result only stores the uri; it reaches the character when save is
        // pressed.
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        name.setText("Aya");
        m.findViewById(R.id.save).performClick();
        assertTrue(m.isFinishing());
        Character aya = named("Aya");
        // The character's new image record holds the picked uri as a string.
        assertEquals(uri.toString(), aya.image().uri);

        // Resuming the list refreshes it, so the renamed character shows.
        list.pause().resume();
        assertEquals("Aya", name(row(0)).getText().toString());
        View shown = spinnerRow(spinner(), 0);
        assertEquals("Aya", name(shown).getText().toString());
        Bitmap b = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.image)).getDrawable()).getBitmap();
        // Legacy graphics cannot re-read the descriptor after the bounds pass (a device can), so
        // only the source is checked, not the 60x40 size; the placeholder comes from a resource.
        assertTrue(shadowOf(b).getDescription().startsWith("Bitmap for fd:"));
    }
}
