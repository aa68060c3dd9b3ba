/*
 * Edits one character chosen by the id in the intent. It shows the current name and a 100x100
 * image, or a bundled placeholder when there is none, and lets the user pick a new image through
 * the system picker. Save stores the name and, only if an image was picked, replaces the
 * character's image record. Nothing is written until save, so leaving the screen any other way
 * discards the pick.
 */
package com.telmelio.talknovel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telmelio.talknovel.Model.Character;
import com.telmelio.talknovel.Model.Image;
import com.telmelio.talknovel.Model.ImageFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Changes a character's name and image.
 */
public class ModifyCharacterActivity extends AppCompatActivity {

    /**
     * Request code that ties the picker's result back to onSelectImage.
     */
    private static final int RESULT_PICK_IMAGE_FILE = 1001;
    private Character character;
    private EditText name;
    private ImageView image;
    // 選択された画像。保存時にキャラクターの画像になる
    private Uri uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_character);

        long id = getIntent().getLongExtra("com.telmelio.anotherworld.CharacterListActivity.MODIFY_TARGET", 0L);
        character = Character.load(Character.class, id);

        name = findViewById(R.id.name);
        name.setText(character.name);
        image = findViewById(R.id.image);
        Bitmap bitmap = character.getImage(this, 100, 100);
        if (bitmap == null) {
            bitmap = ImageFactory.decodeResource(this, R.drawable.image_not_found, 100, 100);
        }
        image.setImageBitmap(bitmap);
    }

    public void onSelectImage(View view) {
        Intent intent;
        // ACTION_OPEN_DOCUMENT exists only from KitKat on; older versions fall back to the content
        // picker.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        intent.setType("image/*");
        startActivityForResult(intent, RESULT_PICK_IMAGE_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick, a different request or a missing result leaves the earlier choice in
        // uri untouched.
        if (requestCode != RESULT_PICK_IMAGE_FILE || resultCode != Activity.RESULT_OK || intent == null) return;
        uri = intent.getData();
        // The preview changes only when the picked image decodes, but uri is kept even when it
        // does not.
        Bitmap bitmap = new Image(uri).getBitmap(this, 100, 100);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        }
    }

    public void onSave(View view) {
        String newName = name.getText().toString();
        if (StringUtils.isBlank(newName)) {
            Toast.makeText(this, "名前を入力してください", Toast.LENGTH_SHORT).show();
            return;
        }
        character.name = newName;
        // The name is saved before the image is swapped, and a blank name returns before either
        // step, so nothing changes in that case.
        character.save();

        if (uri != null) {
            // 古い画像は置き換える
            Image old = character.image();
            if (old != null) old.delete();
            Image newImage = new Image(uri);
            newImage.character = character;
            newImage.save();
        }
        finish();
    }
}
