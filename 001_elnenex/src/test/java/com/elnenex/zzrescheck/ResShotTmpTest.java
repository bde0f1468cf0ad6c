package com.elnenex.zzrescheck;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elnenex.TestBackend;
import com.elnenex.ui.AppDetailActivity;
import com.elnenex.ui.FeedbackActivity;
import com.elnenex.ui.open.OpenActivity;
import com.elnenex.ui.search.SearchActivity;
import com.elnenex.ui.task.TaskManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResShotTmpTest {
    private void shot(Class<? extends Activity> c, Intent i, String name) throws Exception {
        Activity a = Robolectric.buildActivity(c, i).setup().get();
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/resshot-" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void shots() throws Exception {
        TestBackend.start();
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        shot(SearchActivity.class, new Intent(ctx, SearchActivity.class), "search");
        shot(SearchActivity.class, new Intent(ctx, SearchActivity.class).putExtra("keyword", "a"), "search2");
        shot(TaskManagerActivity.class, new Intent(ctx, TaskManagerActivity.class), "task");
        shot(FeedbackActivity.class, new Intent(ctx, FeedbackActivity.class), "feedback");
        shot(OpenActivity.class, new Intent(ctx, OpenActivity.class), "open");
        shot(AppDetailActivity.class, new Intent(ctx, AppDetailActivity.class).putExtra("app_id", 1), "detail");
    }
}
