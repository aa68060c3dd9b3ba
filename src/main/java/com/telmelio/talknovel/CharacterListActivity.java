/*
 * Screen for a work's characters. It loads the work and talk named by the intent's ids, hands both
 * to a list adapter, and adds new characters typed into the name field. The adapter is refreshed
 * after each add and on every resume, so changes made on the edit screen show up when the user
 * comes back.
 */
package com.telmelio.talknovel;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telmelio.talknovel.Adapter.CharacterAdapter;
import com.telmelio.talknovel.Model.Character;
import com.telmelio.talknovel.Model.Talk;
import com.telmelio.talknovel.Model.Work;

import org.apache.commons.lang3.StringUtils;

/**
 * The characters of a work: add one by name; each row deletes, makes self or opens the edit screen.
 */
public class CharacterListActivity extends AppCompatActivity {

    private Work work;
    private CharacterAdapter characterAdapter;
    private EditText characterName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_character_list);

        // Both ids fall back to 0 when the extra is absent; the talk's id arrives under the
        // CONTENT_ID key.
        work = Work.load(Work.class, getIntent().getLongExtra(ContentActivity.WORK_ID, 0L));
        Talk talk = Talk.load(Talk.class, getIntent().getLongExtra(ContentActivity.CONTENT_ID, 0L));

        characterAdapter = new CharacterAdapter(this, work, talk);
        characterAdapter.refresh(false);
        ((ListView) findViewById(R.id.character_list)).setAdapter(characterAdapter);
        characterName = findViewById(R.id.character_name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 編集画面から戻った時に変更を反映する
        characterAdapter.refresh(false);
    }

    public void onAddCharacter(View view) {
        String name = characterName.getText().toString();
        // isBlank rejects empty and whitespace-only text; a name that passes is stored untrimmed.
        if (StringUtils.isBlank(name)) {
            Toast.makeText(this, "名前を入力してください", Toast.LENGTH_SHORT).show();
            return;
        }
        // 最初のキャラクターが自分になる
        int type = Character.existsBySelfOnWork(work) ? Character.TYPE_CHARACTER : Character.TYPE_OWN;
        Character character = new Character(name, type);
        character.work = work;
        character.save();
        // The field is cleared only after a successful save, so a rejected name stays in place for
        // editing.
        characterName.setText(null);
        characterAdapter.refresh(false);
    }
}
