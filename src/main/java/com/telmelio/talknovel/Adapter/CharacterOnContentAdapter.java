/*
 * Binds characters to compact rows with a 30x30 picture and a name, for a character picker. The
 * name is green when the config marks that character as self and white otherwise. setConfig only
 * replaces the config and does not call notifyDataSetChanged, so rows already drawn keep their old
 * colours until the list rebinds.
 */
package com.telmelio.talknovel.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmelio.talknovel.Model.Character;
import com.telmelio.talknovel.Model.ImageFactory;
import com.telmelio.talknovel.Model.TalkConfig;
import com.telmelio.talknovel.R;

import java.util.List;

public class CharacterOnContentAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Stays null until setList is called, and getCount needs it set.
     */
    private List<Character> characters;
    private Context context;
    private TalkConfig config;

    public CharacterOnContentAdapter(Context context, TalkConfig config) {
        super();
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.config = config;
    }

    public void setConfig(TalkConfig config) {
        this.config = config;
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

        if (view == null) {
            // A recycled row is reused; the image, name and colour are all reset below.
            view = inflater.inflate(R.layout.spinner_character_select_on_content, parent, false);
        }

        Bitmap image = characters.get(position).getImage(context, 30, 30);
        if (image == null) {
            // When the character has no image, the placeholder is used at the same 30x30 size.
            image = ImageFactory.decodeResource(context, R.drawable.image_not_found, 30, 30);
        }

        ((ImageView)(view.findViewById(R.id.image))).setImageBitmap(image);
        ((TextView)(view.findViewById(R.id.name))).setText(characters.get(position).name);

        Character character = characters.get(position);
        // Both colours are set explicitly so a recycled row never keeps the green self colour.
        if (config.isSelf(character)) {
            ((TextView)(view.findViewById(R.id.name))).setTextColor(Color.parseColor("#01ff13"));
        } else {
            ((TextView)(view.findViewById(R.id.name))).setTextColor(Color.parseColor("#ffffff"));
        }

        return view;
    }
}
