/*
 * Drives MainActivity through Robolectric launches and checks what the restore leaves behind:
 * files under the data, external and OBB folders, the unzipCount launch counter in MyPrefs, and
 * the GamePrefs values. Every test goes through launch. Launch builds the activity fully, then
 * waits on the common ForkJoinPool so that work still running there is done before anything is
 * read. Robolectric gives each test a fresh application, so launches within one test add up.
 */
package com.Jalrivo.PacCat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The test assets: MySave.txt says 2, ModifyPlayerPrefs.txt presets GamePrefs, and save, extsave, Obb are archives. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void giveDeviceStorage() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    @Test
    public void restoresSaveOnChosenLaunch() throws IOException {
        // The first launch only advances the counter (to 2, as the next test shows). The second
        // launch, the one MySave.txt names, restores the archives and brings unzipCount to 3.
        launch();
        Activity activity = launch();

        // getFilesDir().getParent() is the app's data folder, so the save archive is expected at
        // files/slots/slot1.dat inside it.
        assertEquals("slot one", read(new File(activity.getFilesDir().getParent(), "files/slots/slot1.dat")));
        assertEquals("external", read(new File(activity.getExternalFilesDir(null).getParent(), "files/ext.txt")));
        assertEquals("obb data", read(new File(activity.getObbDir(), "main.obb")));
        assertEquals(3, counter(activity).getInt("unzipCount", 0));
    }

    @Test
    public void unzipsOnNoOtherLaunchAndCountStopsAtTen() {
        Activity activity = launch();
        File progress = new File(activity.getFilesDir().getParent(), "files/progress.txt");
        assertFalse(progress.exists());
        assertEquals(2, counter(activity).getInt("unzipCount", 0));

        // Setting the counter to 10 by hand shows the cap: another launch leaves it at 10 and
        // still writes no progress.txt.
        counter(activity).edit().putInt("unzipCount", 10).commit();
        launch();
        assertFalse(progress.exists());
        assertEquals(10, counter(activity).getInt("unzipCount", 0));
    }

    @Test
    public void overwritesExistingFilesFromLaunchNumberTwo() throws IOException {
        Activity activity = launch();
        File progress = new File(activity.getFilesDir().getParent(), "files/progress.txt");
        // A file placed before launch two must be replaced by the archive's copy, not kept.
        Files.write(progress.toPath(), "old".getBytes(StandardCharsets.UTF_8));

        launch();
        assertEquals("level 7", read(progress));
    }

    @Test
    public void presetsPreferences() {
        SharedPreferences prefs = gamePrefs(launch());

        assertEquals(5, prefs.getInt("coins", 0));
        assertEquals(1.5f, prefs.getFloat("speed", 0), 0);
        assertEquals(true, prefs.getBoolean("sound", false));
        assertEquals(9000000000L, prefs.getLong("best", 0));
        assertEquals("Cat", prefs.getString("name", null));
    }

    @Test
    public void skipsLinesOfOtherShapeOrTypeAndOverwritesKeysThatWereThere() {
        // Writes coins=1 through the application before any launch; reading 5 later through the
        // activity shows the preset overwrites it.
        gamePrefs(RuntimeEnvironment.getApplication()).edit().putInt("coins", 1).commit();
        SharedPreferences prefs = gamePrefs(launch());

        assertEquals(5, prefs.getInt("coins", 0));
        // These keys come from lines of ModifyPlayerPrefs.txt that the restore skips, so none may
        // appear.
        assertFalse(prefs.contains("url"));
        assertFalse(prefs.contains("ratio"));
        assertFalse(prefs.contains("level"));
    }

    private static Activity launch() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits at most 30 seconds; if the pool is still busy by then, the assertions run anyway.
        ForkJoinPool.commonPool().awaitQuiescence(30, TimeUnit.SECONDS);
        return activity;
    }

    private static SharedPreferences counter(Context context) {
        return context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    private static SharedPreferences gamePrefs(Context context) {
        return context.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
