/*
 * Shows one talk as a chat-style list of contents and lets the user add, edit, reorder, restyle
 * and capture them. onCreate loads the talk named by the intent, fills ContentAdapter with its
 * contents sorted by order_num, makes sure the work has a narrator and fills the character spinner
 * with the other characters. A new comment (onComment) or picture (onActivityResult) is built on a
 * Content, given a speaker and an order_num by saveContentPriority, and saved with its Comment or
 * Picture; savedContent then reloads the list. The fields isUpInsert and upInsertPosition, set
 * from a row's popup menu, make the next post fill a placeholder row instead of going to the end,
 * and modifyContentId carries the row whose picture is being replaced across the image picker.
 * While the list view is in capture mode, the tour, config, picture and comment buttons only show
 * a toast.
 */
package com.telmelio.talknovel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.telmelio.imageutil.CapturableListView;
import com.telmelio.imageutil.CaptureConfig;
import com.telmelio.talknovel.Adapter.CharacterOnContentAdapter;
import com.telmelio.talknovel.Adapter.ContentAdapter;
import com.telmelio.talknovel.Model.Character;
import com.telmelio.talknovel.Model.Comment;
import com.telmelio.talknovel.Model.Content;
import com.telmelio.talknovel.Model.ImageFactory;
import com.telmelio.talknovel.Model.Picture;
import com.telmelio.talknovel.Model.Talk;
import com.telmelio.talknovel.Model.TalkConfig;
import com.telmelio.talknovel.Widget.ChangeTargetButton;
import com.telmelio.util.RuntimePermissionUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class ContentActivity extends AppCompatActivity {


    /**
     * Request code for picking an image that becomes a new picture post; onActivityResult tells it
     * apart from the replacement code below.
     */
    private static final int RESULT_PICK_IMAGE_FILE = 1001;
    /**
     * Request code for picking an image that replaces the picture of the row held in
     * modifyContentId.
     */
    private static final int RESULT_PICK_CHANGE_IMAGE_FILE = 1002;
    /**
     * Appended rows are spaced by this amount: the first row gets 1000, the next 2000, and so on,
     * which leaves 999 free values between neighbours for rows inserted later.
     */
    private static final int PRIORITY_WIDTH = 1000; // 優先順位を付ける際の幅
    /**
     * Id given to the first-run tour sequence in onCreate; the showcase library uses it to play
     * that sequence only once, while onShowcase builds its sequence without an id.
     */
    public static final String CONTENT_ACTIVITY_SHOW_CASE = "CONTENT_ACTIVITY_SHOW_CASE";
    /**
     * Extra keys read by CharacterListActivity; CONTENT_ID is filled with the talk's id, not with
     * a content id.
     */
    public static final String WORK_ID = "com.telmelio.anotherworld.ContentActivity.WORK_ID";
    public static final String CONTENT_ID = "com.telmelio.anotherworld.ContentActivity.CONTENT_ID";
    /**
     * Its positions are the ones upInsertPosition and saveContentPriority work with, and its rows
     * stay in order_num order.
     */
    private ContentAdapter contentAdapter;
    /**
     * Feeds the character spinner with the work's characters except the narrator; its count also
     * sets the default and the maximum of a content's looked value.
     */
    private CharacterOnContentAdapter characterAdapter;
    private CapturableListView contentListView;
    private TextView talkName;

    /**
     * True from choosing "up insert" on a row until a post fills the placeholder or the
     * placeholder is tapped; while true, row taps open no menu and new posts take the placeholder
     * instead of going to the end.
     */
    private boolean isUpInsert = false;
    /**
     * Adapter position of the placeholder row; it is read only while isUpInsert is true.
     */
    private int upInsertPosition;
    private Talk talk;
    private LinearLayout spinnerWrap;
    private Spinner characterSpinner;
    private ImageButton goToCharacterButton;
    private ImageButton configButton;

    // ストレージ書き込みの許可を求める際のリクエストコード
    private final int REQUEST_CODE = 1234;
    private EditText editComment;
    private ChangeTargetButton targetButton;
    private List<Character> characters;
    /**
     * The work's narrator, loaded or created in onCreate; it is the speaker of every post made
     * while the target button is in narration mode.
     */
    private Character narrator;
    private ImageButton sendCommentButton;
    /**
     * Last picked image uri; reset to null at the start of each handled picker result and then set
     * from the result's data.
     */
    private Uri uri;
    private ImageButton pictureButton;
    private ImageButton showcaseButton;
    private ImageButton captureButton;
    // 画像変更時に変更対象のIDを保持
    private Long modifyContentId;

    /**
     * Reads the talk id, then wires the list, its per-row popup menus, the narrator, the spinner,
     * the buttons and the first-run tour. onResume runs right after this and scrolls the list to
     * the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        getSupportActionBar().hide();

        Intent intent = getIntent();
        // The key is TalkListActivity's; a missing extra yields id 0.
        long talkId = intent.getLongExtra("com.telmelio.anotherworld.TalkListActivity.TALK_ID", 0L);
        talk = Talk.load(Talk.class, talkId);

        // The sort by order_num matters: saveContentPriority appends after the last adapter row,
        // which assumes that position order equals order_num order.
        List<Content> contents = Content.findByTalkOrderByOrderNum(talk);

        contentAdapter = new ContentAdapter(this);
        contentAdapter.setList(contents);
        contentAdapter.setTalk(talk);

        contentListView = findViewById(R.id.content_list_view);
        contentListView.setAdapter(contentAdapter);
        // Tapping a row either cancels insert mode (on the placeholder) or opens a popup whose
        // menu depends on whether the row holds a comment or a picture; a row with neither gets no
        // menu.
        contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                final Content content = (Content) contentAdapter.getItem(position);
                // The placeholder carries isUpInsert itself, so tapping it undoes
                // itemPopupUpInsertAction: it leaves the adapter list and the activity leaves
                // insert mode.
                if (content.isUpInsert) {
                    // 元のリストから挿入要素を消す
                    contentAdapter.removeToList(position);
                    disableUpInsert();
                    return;
                }
                // 上に挿入モードの時はメニューを出さない
                if (isUpInsert) return;
                final PopupMenu popup = new PopupMenu(ContentActivity.this, view);
                MenuInflater menuInflater = popup.getMenuInflater();
                // The comment and picture menus share delete, up insert, look and time; only the
                // comment menu edits text, only the picture menu swaps the image.
                if (content.hasComment()) {
                    menuInflater.inflate(R.menu.menu_config_comment, popup.getMenu());
                    // 自分の発言時のみ見えるもののため非表示
                    if (!talk.talk_config().isSelf(content.character)) {
                        popup.getMenu().removeItem(R.id.look);
                    }
                    // Narrators (the narrator created below among them) get no time item.
                    if (content.character.type == Character.TYPE_NARRATOR) {
                        popup.getMenu().removeItem(R.id.time);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.delete_comment:
                                    itemPopupDeleteSelectedAction(position);
                                    break;
                                case R.id.up_insert:
                                    itemPopupUpInsertAction(position);
                                    break;
                                case R.id.look:
                                    // The same look dialog is built again for picture rows below.
                                    AlertDialog.Builder lookBuilder = new AlertDialog.Builder(ContentActivity.this);
                                    LayoutInflater lookInflater = getLayoutInflater();
                                    View lookView = lookInflater.inflate(R.layout.dialog_modify_looked_view, null);
                                    final NumberPicker numberPicker = lookView.findViewById(R.id.number_picker);
                                    // The looked value ranges from 0 to the character count minus
                                    // one, the top value being the one new rows get in onComment
                                    // and onActivityResult; with 4 characters the picker offers 0
                                    // to 3. The picker opens at 0, not at the row's current value.
                                    numberPicker.setMaxValue(characterAdapter.getCount() - 1);
                                    numberPicker.setMinValue(0);
                                    lookBuilder.setView(lookView)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // looked is a field of the row the adapter already
                                                    // holds, so saving the Content and calling
                                                    // notifyDataSetChanged is enough to redraw it.
                                                    content.looked = numberPicker.getValue();
                                                    content.save();
                                                    contentAdapter.notifyDataSetChanged();
                                                }
                                            })
                                            .setNegativeButton("CANCEL", null);
                                    lookBuilder.show();
                                    break;
                                case R.id.time:
                                    // The picker opens at 00:00 in 24-hour mode, whatever time the
                                    // row shows.
                                    TimePickerDialog dialog = new TimePickerDialog(ContentActivity.this, new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                            // Builds the same zero-padded HH:mm text that new rows
                                            // get: hour 9 and minute 5 give "09:05".
                                            String createdFormat = String.format("%02d", hourOfDay) + ":" +
                                                    String.format("%02d", minute);

                                            content.created = createdFormat;
                                            content.save();
                                            contentAdapter.notifyDataSetChanged();
                                        }
                                    }, 0, 0, true);
                                    dialog.show();
                                    break;
                                case R.id.edit_comment:
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ContentActivity.this);
                                    LayoutInflater inflater = getLayoutInflater();
                                    View dialogView = inflater.inflate(R.layout.dialog_modify_comment_view, null);
                                    final EditText commentBody = dialogView.findViewById(R.id.modify_comment);
                                    // Prefills the box with the stored body, loaded through
                                    // content.comment().
                                    commentBody.setText(content.comment().body);

                                    builder.setView(dialogView)
                                            .setMessage("コメント編集")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String body = commentBody.getText().toString();
                                                    // A blank body keeps the old text; the dialog still
                                                    // closes after the toast, since AlertDialog buttons
                                                    // dismiss it.
                                                    if (StringUtils.isBlank(body)) {
                                                        Toast.makeText(ContentActivity.this, "内容がありません", Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }

                                                    // The text lives on the Comment record, not on the
                                                    // Content, so that record is saved and the adapter
                                                    // is refreshed.
                                                    Comment comment = content.comment();
                                                    comment.body = body;
                                                    comment.save();
                                                    contentAdapter.refresh();
                                                }
                                            }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });

                                    builder.show();
                                    break;
                            }

                            return false;
                        }
                    });
                    popup.show();
                } else if (content.hasPicture()) {
                    menuInflater.inflate(R.menu.menu_config_picture, popup.getMenu());
                    // Same look and time pruning as for comment rows.
                    if (!talk.talk_config().isSelf(content.character)) {
                        popup.getMenu().removeItem(R.id.look);
                    }
                    if (content.character.type == Character.TYPE_NARRATOR) {
                        popup.getMenu().removeItem(R.id.time);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.delete_picture:
                                    itemPopupDeleteSelectedAction(position);
                                    break;
                                case R.id.up_insert:
                                    itemPopupUpInsertAction(position);
                                    break;
                                case R.id.look:
                                    AlertDialog.Builder lookBuilder = new AlertDialog.Builder(ContentActivity.this);
                                    LayoutInflater lookInflater = getLayoutInflater();
                                    View lookView = lookInflater.inflate(R.layout.dialog_modify_looked_view, null);
                                    final NumberPicker numberPicker = lookView.findViewById(R.id.number_picker);
                                    numberPicker.setMaxValue(characterAdapter.getCount() - 1);
                                    numberPicker.setMinValue(0);
                                    lookBuilder.setView(lookView)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    content.looked = numberPicker.getValue();
                                                    content.save();
                                                    contentAdapter.notifyDataSetChanged();
                                                }
                                            })
                                            .setNegativeButton("CANCEL", null);
                                    lookBuilder.show();
                                    break;
                                case R.id.time:
                                    TimePickerDialog dialog = new TimePickerDialog(ContentActivity.this, new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                            String createdFormat = String.format("%02d", hourOfDay) + ":" +
                                                    String.format("%02d", minute);
                                            content.created = createdFormat;
                                            content.save();
                                            contentAdapter.notifyDataSetChanged();
                                        }
                                    }, 0, 0, true);
                                    dialog.show();
                                    break;
                                case R.id.select_picture:
                                    // Before KitKat the generic ACTION_GET_CONTENT picker is used;
                                    // from KitKat on, ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                        intent.setType("image/*");
                                        startActivityForResult(intent, RESULT_PICK_CHANGE_IMAGE_FILE);
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                                        intent.setType("image/*");
                                        startActivityForResult(intent, RESULT_PICK_CHANGE_IMAGE_FILE);
                                    }
                                    // onActivityResult loads the Content by this value, so this
                                    // relies on the adapter's item id being the Content's database
                                    // id; it is cleared again after the replacement is saved.
                                    modifyContentId = id;
                                    break;
                            }

                            return false;
                        }
                    });
                    popup.show();
                }
            }
        });

        // Each work gets one narrator, created the first time any of its talks is opened and
        // reused after that; it is kept out of the spinner list below.
        if (!Character.existsByNarratorOnWork(talk.work)) {
            narrator = new Character("narrator", Character.TYPE_NARRATOR);
            narrator.work = talk.work;
            narrator.save();
        } else {
            narrator = Character.findByNarratorOnWork(talk.work);
        }

        // The spinner adapter is given the talk's config; onResume replaces both the config and
        // the list.
        characterAdapter = new CharacterOnContentAdapter(this, talk.talk_config());
        characterAdapter.setList(Character.findByWorkExceptNarrator(talk.work));

        characterSpinner = findViewById(R.id.character_spinner);
        characterSpinner.setAdapter(characterAdapter);

        goToCharacterButton = findViewById(R.id.button_go_to_character_list);
        goToCharacterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same navigation as the config menu's character list item.
                Intent intent = new Intent(ContentActivity.this, CharacterListActivity.class);
                intent.putExtra(WORK_ID, talk.work.getId());
                intent.putExtra(CONTENT_ID, talk.getId());
                startActivity(intent);
            }
        });

        spinnerWrap = findViewById(R.id.spinner_wrap);
        targetButton = findViewById(R.id.target_button);
        // Each tap moves the button to its next target; the listener below reacts to the new
        // target.
        targetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetButton.changeTarget();
            }
        });
        targetButton.setListener(new ChangeTargetButton.Listener() {
            @Override
            public void invoke(int currentTarget) {
                // Only TARGET_OTHER shows the character spinner; every other target hides it.
                if (currentTarget != ChangeTargetButton.TARGET_OTHER) {
                    spinnerWrap.setVisibility(View.GONE);
                } else {
                    spinnerWrap.setVisibility(View.VISIBLE);
                }
            }
        });

        editComment = findViewById(R.id.comment);

        talkName = findViewById(R.id.talk_name);
        talkName.setText(talk.title);

        configButton = findViewById(R.id.config);
        sendCommentButton = findViewById(R.id.sendCommentButton);
        pictureButton = findViewById(R.id.picture);
        showcaseButton = findViewById(R.id.showcase_button);
        captureButton = findViewById(R.id.capture_button);

        // The id makes this a one-time tour; the items run in the order added, from character
        // creation to the replay button.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, CONTENT_ACTIVITY_SHOW_CASE);
        ShowcaseConfig config = new ShowcaseConfig();
        // 500 ms delay before each item is shown.
        config.setDelay(500);
        sequence.setConfig(config);
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(goToCharacterButton)
                .setContentText("トークをするためにはそのためのキャラクターが必要です。\n\nまずはこのアイコンをタップしてキャラクターを作成しましょう")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(characterSpinner)
                .setContentText("キャラクターを作成したらこのリストに表示されます。\n\n発言したいキャラクターを選択しましょう")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(editComment)
                .setContentText("キャラクターを選択したら、コメントを書きましょう。")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(sendCommentButton)
                .setContentText("コメント、キャラクターが決まったら紙飛行機ボタンをタップしてコメントしましょう。")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(targetButton)
                .setContentText("このアイコンををタップすると下矢印アイコンに変化します。\n\n下矢印の状態でコメントを書いて紙飛行機アイコンをタップすると中央にコメントする事が出来ます。")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(pictureButton)
                .setContentText("画像を送信することもできます。")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(configButton)
                .setContentText("キャラクター設定、右側のキャラクターの表示非表示はこちらでできます。")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(captureButton)
                .setContentText("トークのスクリーンショットを撮るにはこちらをタップしてください")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(showcaseButton)
                .setContentText("この説明をもう一度見たい場合はこのアイコンをタップしてください。")
                .setDismissOnTouch(true)
                .build());
        sequence.start();
    }


    /**
     * Replays the same tour on demand, but only outside capture mode, like onConfig, onPicture and
     * onComment.
     */
    public void onShowcase(View view) {
        if (contentListView.isPrepare()){
            Toast.makeText(this,
                    "スクリーンショット時はこの機能は使えません" +
                            "この機能を使うにはスクリーンショットモードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }

        // Built without an id, so unlike the onCreate tour it is not limited to one showing.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500);
        sequence.setConfig(config);
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(goToCharacterButton)
                .setContentText("トークをするためにはそのためのキャラクターが必要です。\n\nまずはこのアイコンをタップしてキャラクターを作成しましょう")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(characterSpinner)
                .setContentText("キャラクターを作成したらこのリストに表示されます。\n\n発言したいキャラクターを選択しましょう")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(editComment)
                .setContentText("キャラクターを選択したら、コメントを書きましょう。")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(sendCommentButton)
                .setContentText("コメント、キャラクターが決まったら紙飛行機ボタンをタップしてコメントしましょう。")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(targetButton)
                .setContentText("このアイコンををタップすると下矢印アイコンに変化します。\n\n下矢印の状態でコメントを書いて紙飛行機アイコンをタップすると中央にコメントする事が出来ます。")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(pictureButton)
                .setContentText("画像を送信することもできます。")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(configButton)
                .setContentText("キャラクター設定、右側のキャラクターの表示非表示はこちらでできます。")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(captureButton)
                .setContentText("トークのスクリーンショットを撮るにはこちらをタップしてください")
                .setDismissOnTouch(true)
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(showcaseButton)
                .setContentText("この説明をもう一度見たい場合はこのアイコンをタップしてください。")
                .setDismissOnTouch(true)
                .build());
        sequence.start();

    }


    /**
     * Enters insert mode; the position given is the placeholder's adapter position.
     */
    private void enableUpInsert(int upInsertPosition) {
        isUpInsert = true;
        this.upInsertPosition = upInsertPosition;
    }

    /**
     * Leaves insert mode but keeps upInsertPosition, which is not read while isUpInsert is false.
     */
    private void disableUpInsert() {
        isUpInsert = false;
    }

    /**
     * Puts an empty placeholder Content at the tapped position, pushing the tapped row down one:
     * tapping row 3 puts the placeholder at 3 and the old row at 4. The next comment or picture
     * fills that placeholder and is ordered between its neighbours.
     */
    private void itemPopupUpInsertAction(int position) {
        Content content = new Content();
        content.isUpInsert = true;
        // アップインサートという事をわかりやすくするためのダミー要素を追加
        contentAdapter.add(position, content);
        enableUpInsert(position);
    }

    /**
     * Removal is left to the adapter; the activity does no renumbering of order_num afterwards.
     */
    private void itemPopupDeleteSelectedAction(int position) {
        contentAdapter.remove(position);
    }

    /**
     * Runs after onCreate and again on each return, for instance from CharacterListActivity. The
     * list is reloaded, the spinner gets a new config and the current characters, and the list
     * scrolls to its last row.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The self character may have been changed on the character list, so the config is read again.
        contentAdapter.setTalk(talk);
        contentAdapter.refresh();
        characterAdapter.setConfig(talk.talk_config());
        characterAdapter.setList(Character.findByWorkExceptNarrator(talk.work));
        characterAdapter.notifyDataSetChanged();
        // With 10 rows this selects position 9.
        contentListView.setSelection(contentListView.getCount() - 1);
    }

    /**
     * Display options from the gear menu: each item sets one of the adapter's time, looked or
     * self-image switches and redraws, and the last item opens the character list for this work
     * and talk.
     */
    public void onConfig(View view) {
        if (contentListView.isPrepare()){
            Toast.makeText(this,
                    "スクリーンショット時はこの機能は使えません" +
                            "この機能を使うにはスクリーンショットモードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_content, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.hide_time:
                        contentAdapter.setVisibleTime(TalkConfig.TIME_HIDE);
                        contentAdapter.notifyDataSetChanged();
                        return true;
                    case R.id.visible_time:
                        contentAdapter.setVisibleTime(TalkConfig.TIME_VISIBLE);
                        contentAdapter.notifyDataSetChanged();
                        return true;
                    case R.id.hide_looked:
                        contentAdapter.setVisibleLooked(TalkConfig.LOOKED_HIDE);
                        contentAdapter.notifyDataSetChanged();
                        return true;
                    case R.id.visible_looked:
                        contentAdapter.setVisibleLooked(TalkConfig.LOOKED_VISIBLE);
                        contentAdapter.notifyDataSetChanged();
                        return true;
                    case R.id.hide_self_image:
                        contentAdapter.setVisibleSelfImage(TalkConfig.SELF_IMAGE_HIDE);
                        contentAdapter.notifyDataSetChanged();
                        return true;
                    case R.id.visible_self_image:
                        contentAdapter.setVisibleSelfImage(TalkConfig.SELF_IMAGE_VISIBLE);
                        contentAdapter.notifyDataSetChanged();
                        return true;
                    case R.id.go_to_character_list:
                        Intent intent = new Intent(ContentActivity.this, CharacterListActivity.class);
                        intent.putExtra(WORK_ID, talk.work.getId());
                        intent.putExtra(CONTENT_ID, talk.getId());
                        startActivity(intent);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Starts the image picker for a new picture post; the choice arrives in onActivityResult under
     * RESULT_PICK_IMAGE_FILE and is posted there with the current target and speaker.
     */
    public void onPicture(View view) {
        if (contentListView.isPrepare()){
            Toast.makeText(this,
                    "スクリーンショット時はこの機能は使えません" +
                            "この機能を使うにはスクリーンショットモードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, RESULT_PICK_IMAGE_FILE);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, RESULT_PICK_IMAGE_FILE);
        }
    }

    /**
     * Gives content an order_num and saves it. An appended row gets the last row's value plus
     * PRIORITY_WIDTH; in insert mode the row gets the midpoint between the neighbours' values the
     * adapter reports for it.
     */
    private void saveContentPriority(Content content) {
        if (isUpInsert) {
            int prev = contentAdapter.getPrevPriority(content);
            int next = contentAdapter.getNextPriority(content);
            // 前後の要素の中間に入れる。差の中間が1以下の場合は全体の優先順位を更新し直す
            int middle = (next - prev) / 2;

            // Integer halving: prev 1000 and next 2000 give middle 500, so 1500 is stored; prev
            // 1000 and next 1003 give middle 1, so the row is saved with its order_num as it was
            // and PriorityUpdateTask is started on the adapter's whole list.
            if (middle <= 1) {
                content.save();
                new PriorityUpdateTask(this, contentAdapter.getList()).execute();
            } else {
                // Counting back from next: prev 1000 and next 1005 give middle 2, and the row gets
                // 1003.
                content.order_num = (next - middle);
                content.save();
            }
        } else {
            // The first row of an empty talk starts at 1000.
            if (contentAdapter.getCount() == 0) {
                content.order_num = PRIORITY_WIDTH;
                content.save();
                return;
            }
            // アダプターの最後の要素の後ろに追加する
            int max = contentAdapter.getCount() - 1;
            // If the last row holds 3000, the new one gets 4000. In append mode the new Content is
            // not in the adapter yet, so the last item is still the current end of the list.
            int current = ((Content) contentAdapter.getItem(max)).order_num + PRIORITY_WIDTH;
            content.order_num = current;
            content.save();
        }
    }

    /**
     * Runs after each post. In insert mode the filled placeholder stays where it is on screen and
     * insert mode ends; otherwise the list scrolls to the new last row.
     */
    private void savedContent() {
        contentAdapter.refresh();
        if (isUpInsert) {
            disableUpInsert();
        } else {
            contentListView.setSelection(contentListView.getCount() - 1);
        }
    }

    /**
     * Handles both picker results: a new picture post, or a new picture for an existing row. Any
     * other request code, and any result other than RESULT_OK, only reaches the super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results are ignored entirely while the target button is disabled, the same check
        // onComment makes.
        if (targetButton.isTarget(ChangeTargetButton.TARGET_DISABLED)) return;

        if (requestCode == RESULT_PICK_IMAGE_FILE && resultCode == Activity.RESULT_OK) {
            uri = null;
            // A RESULT_OK with no intent stops here, leaving insert mode and any placeholder in
            // place.
            if (intent == null) return;

            final Content content;
            // In insert mode the placeholder already in the adapter becomes the saved row, so it
            // keeps its place in the list.
            if (isUpInsert) {
                content = (Content) contentAdapter.getItem(upInsertPosition);
            } else {
                content = new Content();
            }

            content.talk = talk;
            Date date = new Date();
            // New rows start at the top looked value, the character count minus one.
            content.looked = characterAdapter.getCount() - 1;
            // The row's time is the current clock time as 24-hour HH:mm.
            content.created = new SimpleDateFormat("HH:mm").format(date);

            // In narration, centre mode, the narrator speaks, so no character has to exist.
            if (!targetButton.isTarget(ChangeTargetButton.TARGET_NARRATION)) {

                // With no characters the post is dropped before anything is saved; the
                // placeholder, if any, stays.
                if (characterSpinner.getCount() == 0) {
                    Toast.makeText(ContentActivity.this, "キャラクターが居ません。歯車マークをタップしてキャラクターを作成しましょう", Toast.LENGTH_SHORT).show();
                    return;
                }

                content.character = (Character) characterSpinner.getSelectedItem();
            } else {
                content.character = narrator;
            }

            // The Content is saved first so that the Picture below can point at a stored row.
            saveContentPriority(content);
            uri = intent.getData();


            // The Picture is built from the picked uri and linked to the content before it is
            // saved.
            Picture picture = new Picture(uri);
            picture.content = content;
            picture.save();
            savedContent();
        } else if (requestCode == RESULT_PICK_CHANGE_IMAGE_FILE && resultCode == Activity.RESULT_OK) {
            uri = null;
            if (intent == null) return;
            uri = intent.getData();

            // Without a row id from the picture menu, nothing is changed.
            if (modifyContentId == null) return;
            Content content = Content.load(Content.class, modifyContentId);
            Picture picture = content.picture();
            // Clearing bitmap leaves only the new uri on the picture, so no image from the old
            // choice stays with it.
            picture.bitmap = null;
            picture.uri = uri.toString();
            picture.save();
            contentAdapter.refresh();
            // Cleared so that a later result with no menu choice changes nothing.
            modifyContentId = null;
        }
        // Reached only when no early return above fired.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Toggles the list's capture mode. On Android M and later it first needs write access to
     * external storage: without it the tap only shows the rationale dialog or asks for the
     * permission, and the user has to tap again once it is granted.
     */
    public void onCapture(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!RuntimePermissionUtils.hasSelfPermissions(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (RuntimePermissionUtils.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    /** 説明ダイアログを表示 **/
                    RuntimePermissionUtils.showAlertDialog(
                            getFragmentManager(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    /** 許可を貰う **/
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_CODE);
                }
                return;
            }
        }

        // A second tap while the list is prepared cancels capture mode.
        if (contentListView.isPrepare()) {
            contentListView.cancel();
        } else {
            // Two quality choices: low uses scale width 500 and allows up to 300 rows, high uses
            // 1000 and allows up to 200; "no" does nothing.
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("トークのスクリーンショットの保存")
                    .setMessage("このトークのコメントを範囲指定して保存できます。\n\nコメント数が多かったりスマホのスペックが低かったりするとクラッシュするかもしれないけど保存しますか？\n")
                    .setPositiveButton("はい（低画質）", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            if (contentAdapter.getCount() == 0){
                                Toast.makeText(ContentActivity.this, "内容がなかったので処理を中断しました", Toast.LENGTH_LONG).show();
                                return ;
                            }

                            // A list of 301 rows is refused here; the high-quality choice already
                            // refuses 201.
                            if (contentAdapter.getCount() > 300){
                                Toast.makeText(ContentActivity.this, "内容が多すぎてクラッシュしそうだったので処理を中断しました", Toast.LENGTH_LONG).show();
                                return ;
                            }

                            // After prepare, the list waits for the user to tap the row where the
                            // capture begins.
                            Toast.makeText(ContentActivity.this, "保存を開始する位置をタップしてください", Toast.LENGTH_LONG).show();
                            Date date = new Date();
                            // The second builder argument is the talk title, an underscore and the
                            // current time with each field separated by underscores.
                            String nowStr = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date);

                            CaptureConfig config = new CaptureConfig.Builder("TalkNovel", talk.title + "_" + nowStr)
                                    .setBackgroundColor("#5d9bd1")
                                    .setScaleWidth(500)
                                    .setHeader(ImageFactory.decodeResource(ContentActivity.this, R.drawable.header_400, 200, 50))
                                    .build();
                            contentListView.prepare(config);
                        }
                    })
                    .setNegativeButton("はい（高画質）", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            if (contentAdapter.getCount() == 0){
                                Toast.makeText(ContentActivity.this, "内容がなかったので処理を中断しました", Toast.LENGTH_LONG).show();
                                return ;
                            }

                            if (contentAdapter.getCount() > 200){
                                Toast.makeText(ContentActivity.this, "内容が多すぎてクラッシュしそうだったので処理を中断しました", Toast.LENGTH_LONG).show();
                                return ;
                            }
                            Toast.makeText(ContentActivity.this, "保存を開始する位置をタップしてください", Toast.LENGTH_LONG).show();
                            Date date = new Date();
                            String nowStr = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date);

                            CaptureConfig config = new CaptureConfig.Builder("TalkNovel", talk.title + "_" + nowStr)
                                    .setBackgroundColor("#5d9bd1")
                                    .setScaleWidth(1000)
                                    .setHeader(ImageFactory.decodeResource(ContentActivity.this, R.drawable.header_400, 200, 50))
                                    .build();
                            contentListView.prepare(config);
                        }
                    })
                    .setNeutralButton("いいえ", null)
                    .show();
        }
    }


    /**
     * Posts the text box as a comment. It stops, in this order, in capture mode, on blank text,
     * when the target button is disabled and when no character exists; only a full run saves the
     * row and clears the box.
     */
    public void onComment(View view) {
        if (contentListView.isPrepare()){
            Toast.makeText(this,
                    "スクリーンショット時はこの機能は使えません" +
                            "この機能を使うにはスクリーンショットモードを解除してください", Toast.LENGTH_LONG).show();
            return;
        }
        String body = editComment.getText().toString();
        if (StringUtils.isBlank(body)) {
            Toast.makeText(this, "文章がありません", Toast.LENGTH_SHORT).show();
            return;
        }
        // A disabled target button never posts; the text is left in the box.
        if (targetButton.isTarget(ChangeTargetButton.TARGET_DISABLED)) return;

        final Content content;
        // In insert mode the placeholder becomes the row, so the comment lands where the
        // placeholder was; otherwise a new row goes to the end.
        if (isUpInsert) {
            content = (Content) contentAdapter.getItem(upInsertPosition);
        } else {
            content = new Content();
        }

        content.talk = talk;
        Date date = new Date();
        content.looked = characterAdapter.getCount() - 1;
        content.created = new SimpleDateFormat("HH:mm").format(date);

        // The Comment is made now but saved only after its Content, since it points at that saved
        // row.
        Comment comment = new Comment(body);

        // 真ん中にコメントするモードの時はキャラクターがいなくても書けるようにナレーターを使う
        if (!targetButton.isTarget(ChangeTargetButton.TARGET_NARRATION)) {

            // With no characters nothing is saved, and the typed text and any placeholder stay.
            if (characterSpinner.getCount() == 0) {
                Toast.makeText(ContentActivity.this, "キャラクターが居ません。歯車マークをタップしてキャラクターを作成しましょう", Toast.LENGTH_SHORT).show();
                return;
            }

            content.character = (Character) characterSpinner.getSelectedItem();
        } else {
            content.character = narrator;
        }
        saveContentPriority(content);

        comment.content = content;
        comment.save();
        savedContent();
        // Cleared only after the save, so every early return above keeps what was typed.
        editComment.setText(null);
    }
}
