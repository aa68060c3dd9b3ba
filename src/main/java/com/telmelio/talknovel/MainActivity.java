/*
 * Entry screen that never shows itself. It takes the first talk Talk.findAll returns, or, when the
 * store is empty, creates a first work and a talk inside it. It then starts ContentActivity with
 * that talk's id and finishes.
 */
package com.telmelio.talknovel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telmelio.talknovel.Model.Talk;
import com.telmelio.talknovel.Model.Work;

import java.util.List;

/**
 * Opens the newest talk, made with its work on the first run.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<Talk> talks = Talk.findAll();
        Talk talk;
        if (talks.isEmpty()) {
            Work work = new Work();
            work.title = "はじめての作品";
            work.save();
            talk = new Talk();
            talk.work = work;
            talk.title = "はじめてのトーク";
            talk.save();
        } else {
            talk = talks.get(0);
        }

        Intent intent = new Intent(this, ContentActivity.class);
        intent.putExtra("com.telmelio.anotherworld.TalkListActivity.TALK_ID", talk.getId());
        startActivity(intent);
        // Finishing takes this screen off the back stack, so Back from the talk screen does not
        // return here.
        finish();
    }
}
