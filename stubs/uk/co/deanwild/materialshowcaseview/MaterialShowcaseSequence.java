// Stand-in for the uk.co.deanwild.materialshowcaseview library's MaterialShowcaseSequence class,
// written for this app: shows its items one after another; with an id, only once ever.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    static final String PREFS_NAME = "material_showcaseview_prefs";

    private final Activity activity;
    private final String id;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig config = new ShowcaseConfig();
    private int next;

    public MaterialShowcaseSequence(Activity activity) {
        this(activity, null);
    }

    public MaterialShowcaseSequence(Activity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    public MaterialShowcaseSequence setConfig(ShowcaseConfig config) {
        this.config = config;
        return this;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
        return this;
    }

    public void start() {
        if (id != null) {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs.getBoolean(id, false)) {
                return; // already shown once
            }
            // This stub marks the id as shown before any item appears, so an interrupted sequence
            // never resumes; the library saves progress per item and marks completion after the
            // last one.
            prefs.edit().putBoolean(id, true).apply();
        }
        next = 0;
        handler.postDelayed(this::showNext, config.getDelay());
    }

    private void showNext() {
        if (next >= items.size()) {
            return;
        }
        items.get(next++).show(this::showNext);
    }
}
