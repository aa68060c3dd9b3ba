/*
 * Shows a work's characters as rows with a picture, a name and three buttons: delete after a
 * yes/no dialog, make-self, and edit, which opens ModifyCharacterActivity with the character's id.
 * The talk's config records which character is self. That character's row hides the make-self
 * button and shows its name in green. After a delete or a make-self, the list reloads through
 * refresh(false), which leaves narrators out. setList or refresh must run before the list view
 * asks for a count, because the list starts as null.
 */
package com.telmelio.talknovel.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telmelio.talknovel.Model.Character;
import com.telmelio.talknovel.Model.ImageFactory;
import com.telmelio.talknovel.Model.Talk;
import com.telmelio.talknovel.Model.TalkConfig;
import com.telmelio.talknovel.Model.Work;
import com.telmelio.talknovel.ModifyCharacterActivity;
import com.telmelio.talknovel.R;

import java.util.List;

public class CharacterAdapter extends BaseAdapter{

    private LayoutInflater inflater;
    private List<Character> characters;
    private Context context;
    /**
     * Holds only the button of the row bound last, since each getView call overwrites it; the
     * click handlers don't read this field.
     */
    private Button toSelf;
    private Work work;
    private TalkConfig config;
    private Button modify;
    private Button delete;
    private Talk talk;

    public CharacterAdapter(Context context, Work work, Talk talk) {
        super();
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.work = work;
        this.talk = talk;
        // Read once here; isSelf checks and changeRoleTypeSelf both use this same config object.
        this.config = talk.talk_config();

    }

    public void setList(List<Character> data) {
        this.characters = data;
    }

    public int getCount() {
        return this.characters.size();
    }

    public Object getItem(int position) {
        return this.characters.get(position);
    }

    public long getItemId(int position) {
        // The row id is the character's stored id.
        return this.characters.get(position).getId();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Recycled rows are safe to reuse because every bind below resets the image, name,
        // listeners, button visibility and name colour.
        if (view == null) {
            view = inflater.inflate(R.layout.row_character, parent, false);
        }

        final Character character = characters.get(position);
        Bitmap image = character.getImage(context, 50, 50);
        if (image == null) {
            // When the character has no image, the bundled placeholder is used at the same 50x50
            // size.
            image = ImageFactory.decodeResource(context, R.drawable.image_not_found, 50, 50);
        }
        ((ImageView)(view.findViewById(R.id.image))).setImageBitmap(image);
        ((TextView)(view.findViewById(R.id.name))).setText(characters.get(position).name);

        delete = view.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                (new AlertDialog.Builder(context))
                        .setMessage("本当に削除しますか？")
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Uses the character captured when the row was bound, then reloads
                                // without narrators so the deleted row disappears.
                                character.delete();
                                refresh(false);
                            }
                        })
                        .setNeutralButton("いいえ", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        })
                        .show();
            }
        });

        toSelf = view.findViewById(R.id.to_self);
        toSelf.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saves the new self first, then reloads so each row's button and colour match the
                // new config.
                changeRoleTypeSelf(position);
                refresh(false);
            }
        });

        // Both branches set visibility and colour, or a recycled row would keep the previous
        // character's state.
        if (config.isSelf(character)) {
            toSelf.setVisibility(View.GONE);
            ((TextView)(view.findViewById(R.id.name))).setTextColor(Color.parseColor("#01ff13"));
        } else {
            toSelf.setVisibility(View.VISIBLE);
            ((TextView)(view.findViewById(R.id.name))).setTextColor(Color.parseColor("#cccccc"));
        }

        modify = view.findViewById(R.id.modify);
        modify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Looks up the position in the list as it stands at click time, unlike delete,
                // which uses the character captured at bind time.
                Character target = characters.get(position);
                Intent intent = new Intent(context, ModifyCharacterActivity.class);
                intent.putExtra("com.telmelio.anotherworld.CharacterListActivity.MODIFY_TARGET", target.getId());
                context.startActivity(intent);
            }
        });

        return view;
    }

    /**
     * With true the list comes from findByWorkExceptSelf, with false from
     * findByWorkExceptNarrator; either way the list view is told to rebind.
     */
    public void refresh(boolean include_self) {
        if (include_self) {
            setList(Character.findByWorkExceptSelf(this.work));
        } else {
            setList(Character.findByWorkExceptNarrator(this.work));
        }
        notifyDataSetChanged();
    }

    /**
     * TYPE_OWN marks self. Only characters in the current list are demoted to TYPE_CHARACTER, and
     * a narrator is never touched.
     */
    public void changeRoleTypeSelf(int position) {
        Character character = characters.get(position);
        character.type = Character.TYPE_OWN;
        // The character is saved before its id is written into the config as self.
        character.save();
        config.self = character.getId();
        config.save();

        // every other non-narrator character becomes an "other" speaker
        for (Character c : characters) {
            // Compared by reference, so only the very object taken from the list is skipped.
            if (c == character) continue;
            if (c.type == Character.TYPE_NARRATOR) continue;

            c.type = Character.TYPE_CHARACTER;
            c.save();
        }
    }
}
