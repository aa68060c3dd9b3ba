/*
 * Draws a talk's contents as chat rows of four kinds: an insert placeholder, an "own" row for the
 * self character, an "other" row for non-narrator characters, and a narrator row. Each content
 * shows either a text comment or a picture. The self-image, read-mark and time toggles live in the
 * talk config, and the setVisible methods save them at once. setTalk must come before rendering or
 * any toggle, and setList or refresh must come before counts. getPrevPriority and getNextPriority
 * give the neighbours' order_num so a caller can place a new content between them.
 */
package com.telmelio.talknovel.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmelio.imageutil.CapturableAdapter;
import com.telmelio.talknovel.Model.Character;
import com.telmelio.talknovel.Model.Content;
import com.telmelio.talknovel.Model.ImageFactory;
import com.telmelio.talknovel.Model.Talk;
import com.telmelio.talknovel.Model.TalkConfig;
import com.telmelio.talknovel.R;

import java.util.List;

public class ContentAdapter extends CapturableAdapter {

    private List<Content> contents;
    /**
     * Bubble images are decoded once at 50x50 and shared by every row.
     */
    private Bitmap fukidasiOther;
    private Bitmap fukidasiOwn;
    private Talk talk;
    private TalkConfig talk_config;

    public ContentAdapter(Context context) {
        super(context);
        fukidasiOther = ImageFactory.decodeResource(context, R.drawable.fukidasi_other, 50, 50);
        fukidasiOwn   = ImageFactory.decodeResource(context, R.drawable.fukidasi_own,   50, 50);
    }

    public void setTalk(Talk talk) {
        this.talk = talk;
        // The config is taken from the talk here; the toggles and abstractGetView all read it.
        this.talk_config = talk.talk_config();
    }

    public void setList(List<Content> data) {
        this.contents = data;
    }

    public List<Content> getList() {
        return this.contents;
    }

    public void setVisibleSelfImage(int value) {
        talk_config.setSelfImageVisible(value);
        // Saved at once, so the toggle persists even if no rebind follows.
        talk_config.save();
    }

    public void setVisibleLooked(int value) {
        talk_config.setLookedVisible(value);
        talk_config.save();
    }

    public void setVisibleTime(int value) {
        talk_config.setTimeVisible(value);
        talk_config.save();
    }

    public void add(int position, Content data) {
        // Changes only the in-memory list and stores nothing.
        contents.add(position, data);
        notifyDataSetChanged();
    }

    public int getPrevPriority(Content content) {
        int index = contents.indexOf(content);
        // The first content has no predecessor, so 0 is returned; with order_nums 10, 20, 30 the
        // second content gives 10.
        if (index == 0) return 0;
        return contents.get(index - 1).order_num;
    }

    public int getNextPriority(Content content) {
        int index = contents.indexOf(content);
        // The last content gives 0; with order_nums 10, 20, 30 the first content gives 20.
        if (index == contents.size() - 1) return 0;
        return contents.get(index + 1).order_num;
    }

    public int getCount() {
        return this.contents.size();
    }

    public Object getItem(int position) {
        return this.contents.get(position);
    }

    public long getItemId(int position) {
        // Placeholder rows flagged isUpInsert report -1 rather than a stored id.
        if (contents.get(position).isUpInsert) return -1;
        return this.contents.get(position).getId();
    }

    public View abstractGetView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Every branch inflates a new row and none returns convertView, so picture views added
        // below and layout listeners never pile up on a reused row.
        if (contents.get(position).isUpInsert) {
            view = inflater.inflate(R.layout.row_up_insert_content, parent, false);
            // A faint grey (alpha 30 of 255) marks the insert placeholder.
            view.setBackgroundColor(Color.argb(30, 200, 200, 200));
            return view;
        }

        Character character = contents.get(position).character;
        // The branch order matters: self is checked first, so self wins even if it were a narrator.
        if (talk_config.isSelf(character)) {
            view = inflater.inflate(R.layout.row_own_content, parent, false);

            Bitmap image = contents.get(position).character.getImage(context, 50, 50);
            if (image == null) {
                image = ImageFactory.decodeResource(context, R.drawable.image_not_found, 50, 50);
            }
            ((ImageView)(view.findViewById(R.id.self_image))).setImageBitmap(image);
            ((TextView)(view.findViewById(R.id.character_name))).setText(character.name);
            ((TextView)(view.findViewById(R.id.time))).setText(contents.get(position).created);

            if (talk_config.isSelfImageVisible()) {
                view.findViewById(R.id.self_image).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.self_image).setVisibility(View.GONE);
            }

            if (talk_config.isLookedVisible()) {
                if (contents.get(position).isLooked()) {
                    // One reader shows the read mark alone; a count such as 3 is appended, giving
                    // "既読3".
                    if (contents.get(position).looked == 1) {
                        ((TextView)(view.findViewById(R.id.looked))).setText("既読");
                    } else {
                        ((TextView)(view.findViewById(R.id.looked))).setText("既読" + contents.get(position).looked);
                    }
                } else {
                    ((TextView)(view.findViewById(R.id.looked))).setText(null);
                }
            } else {
                ((TextView)(view.findViewById(R.id.looked))).setText(null);
            }

            // Overrides the time written just above, clearing it when times are hidden.
            if (talk_config.isTimeVisible()) {
                ((TextView)(view.findViewById(R.id.time))).setText(contents.get(position).created);
            } else {
                ((TextView)(view.findViewById(R.id.time))).setText(null);
            }

            // The layout listener leaves the list once the width it sets no longer changes; until
            // then each global layout runs it again.
            final View finalRow = view;
            // limit the comment width to the space left beside bubble, time and own image
            view.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        // Starts at MAX_VALUE so the first layout pass always applies a width.
                        private int applied = Integer.MAX_VALUE;

                        @Override
                        public void onGlobalLayout() {
                            // Example: parent 1000, bubble 40, read/time 120 and self image 100
                            // leave 740 for the comment; with the self image hidden it is 840.
                            int maxWidth = finalRow.findViewById(R.id.parent).getWidth();
                            int space = finalRow.findViewById(R.id.serif).getWidth();
                            space += finalRow.findViewById(R.id.kidoku_and_time).getWidth();
                            if (talk_config.isSelfImageVisible()) {
                                space += finalRow.findViewById(R.id.self_image).getWidth();
                            }
                            maxWidth -= space;

                            // Two passes in a row giving the same width count as settled.
                            if (maxWidth == applied) {
                                parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                return;
                            }
                            applied = maxWidth;
                            ((TextView)(finalRow.findViewById(R.id.comment))).setMaxWidth(maxWidth);
                        }
                    });

            if (contents.get(position).hasComment()) {
                ((ImageView)(view.findViewById(R.id.serif))).setImageBitmap(fukidasiOwn);
                ((TextView)(view.findViewById(R.id.comment))).setText(contents.get(position).comment().body);
                ((TextView)(view.findViewById(R.id.character_name))).setText(character.name);

            } else if (contents.get(position).hasPicture()) {
                // The picture goes in at index 0 of the content layout, and the background is made
                // transparent so no bubble colour shows behind it.
                ImageView pic = new ImageView(context);
                Bitmap bitmap = contents.get(position).picture().getBitmap(context, 200, 200);
                if (bitmap == null) {
                    // The placeholder is decoded at 100x100, smaller than the 200x200 asked for
                    // the real picture.
                    bitmap = ImageFactory.decodeResource(context, R.drawable.image_not_found, 100, 100);
                }
                pic.setImageBitmap(bitmap);
                view.findViewById(R.id.content).setBackgroundColor(Color.argb(0, 0, 0, 0));
                ((LinearLayout)(view.findViewById(R.id.content))).addView(pic, 0);
            }
        } else if (!talk_config.isSelf(character) && character.type != Character.TYPE_NARRATOR) {
            view = inflater.inflate(R.layout.row_other_content, parent, false);

            Bitmap image = contents.get(position).character.getImage(context, 50, 50);
            if (image == null) {
                image = ImageFactory.decodeResource(context, R.drawable.image_not_found, 50, 50);
            }

            if (talk_config.isTimeVisible()) {
                ((TextView)(view.findViewById(R.id.time))).setText(contents.get(position).created);
            } else {
                ((TextView)(view.findViewById(R.id.time))).setText(null);
            }
            ((ImageView)(view.findViewById(R.id.image))).setImageBitmap(image);
            ((TextView)(view.findViewById(R.id.character_name))).setText(character.name);

            final View finalRow = view;
            view.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        private int applied = Integer.MAX_VALUE;

                        @Override
                        public void onGlobalLayout() {
                            int maxWidth = finalRow.findViewById(R.id.parent).getWidth();
                            // Example: parent 800, time 100 and bubble 40 leave 660 for the
                            // comment.
                            maxWidth -= finalRow.findViewById(R.id.time).getWidth()
                                    + finalRow.findViewById(R.id.serif).getWidth();

                            if (maxWidth == applied) {
                                parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                return;
                            }
                            applied = maxWidth;
                            ((TextView)(finalRow.findViewById(R.id.comment))).setMaxWidth(maxWidth);
                        }
                    });

            if (contents.get(position).hasComment()) {
                ((ImageView)(view.findViewById(R.id.serif))).setImageBitmap(fukidasiOther);
                ((TextView)(view.findViewById(R.id.comment))).setText(contents.get(position).comment().body);

            } else if (contents.get(position).hasPicture()) {
                ImageView pic = new ImageView(context);
                Bitmap bitmap = contents.get(position).picture().getBitmap(context, 200, 200);
                if (bitmap == null) {
                    bitmap = ImageFactory.decodeResource(context, R.drawable.image_not_found, 100, 100);
                }
                pic.setImageBitmap(bitmap);
                view.findViewById(R.id.content).setBackgroundColor(Color.argb(0, 0, 0, 0));
                ((LinearLayout)(view.findViewById(R.id.content))).addView(pic, 0);
            }
        } else if (character.type == Character.TYPE_NARRATOR) {
            // Reached only for a narrator that is not self; narrator rows have no image, name or
            // time.
            view = inflater.inflate(R.layout.row_narrator_content, parent, false);

            if (contents.get(position).hasComment()) {
                ((TextView)(view.findViewById(R.id.content))).setText(contents.get(position).comment().body);

            } else if (contents.get(position).hasPicture()) {
                ImageView pic = new ImageView(context);
                Bitmap bitmap = contents.get(position).picture().getBitmap(context, 200, 200);
                if (bitmap == null) {
                    bitmap = ImageFactory.decodeResource(context, R.drawable.image_not_found, 200, 200);
                }
                pic.setImageBitmap(bitmap);
                ((LinearLayout)(view)).removeViewAt(1);
                ((LinearLayout)(view)).addView(pic, 1);
            }
        }

        return view;
    }

    public void remove(int position) {
        // Deletes the stored content and then reloads the whole list from storage; removeToList
        // only drops it from memory.
        this.contents.get(position).delete();
        refresh();
    }

    public void removeToList(int position) {
        this.contents.remove(position);
        notifyDataSetChanged();
    }

    public void refresh() {
        // Reloads in order_num order, which the priority helpers above depend on.
        setList(Content.findByTalkOrderByOrderNum(this.talk));
        notifyDataSetChanged();
    }
}
