/*
 * Runs the real app start under Robolectric for manual inspection. It launches MainActivity as
 * many times as the launches system property asks and waits once for the common ForkJoinPool to go
 * idle. It then prints the data, external and OBB folder trees and the contents of the preset and
 * counter preferences.
 */
package com.Jalrivo.PacCat;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start under Robolectric, not a test: mvn -B test -Pstart [-Dlaunches=N] launches MainActivity
 * N times (1 by default) with src/main/assets, then prints what the restore wrote and the preset preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws IOException {
        ShadowEnvironment.addExternalDir("sdcard");
        Activity activity = null;
        // Integer.getInteger reads the launches system property, falling back to 1; only the last
        // activity is kept for the printing.
        for (int launch = 1; launch <= Integer.getInteger("launches", 1); launch++) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        ForkJoinPool.commonPool().awaitQuiescence(1, TimeUnit.MINUTES);

        print(activity.getFilesDir().getParentFile());
        print(activity.getExternalFilesDir(null).getParentFile());
        print(activity.getObbDir());
        // The first line of ModifyPlayerPrefs.txt, trimmed, is used as the name of the preferences
        // file to dump.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("ModifyPlayerPrefs.txt")))) {
            String name = reader.readLine().trim();
            System.out.println(name + ": " + activity.getSharedPreferences(name, Context.MODE_PRIVATE).getAll());
        }
        System.out.println("MyPrefs: " + activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getAll());
    }

    /**
     * Prints a path, then recurses depth-first; listFiles returns null for plain files, which ends
     * the recursion.
     */
    private static void print(File file) {
        System.out.println(file);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                print(child);
            }
        }
    }
}
