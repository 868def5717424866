/*
 * Seeds an app's own storage from files bundled in its assets. readZipFile first loads a launch
 * number through ReadMySave and applies a SharedPreferences preset through processAssetFile. Then,
 * on the run where a persisted counter equals that number, it unzips the "save", "extsave" and
 * "Obb" assets into the app data folder, the external files parent and the OBB folder. Each
 * archive goes through dataAsync to data on a background task. The static fields unzipLaunch and
 * overwriteExisting carry state from readZipFile into those later calls.
 */
package com.WelvaVan.SaveTool;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DataSave {
    /**
     * Used both as the size of the read buffer and of each BufferedOutputStream.
     */
    private static final int BUFFER = 4096;
    // 为 true 时覆盖已存在的文件
    private static boolean overwriteExisting = false;
    /**
     * Launch number on which archives are extracted. It is 0 until ReadMySave sets it, and 0 never
     * equals the counter, which starts at 1.
     */
    private static int unzipLaunch = 0;

    /**
     * Extracts every entry of the zip stream under the folder save, keeping the entry's relative
     * path.
     */
    public static void data(Context context,String save, InputStream inputStream) {

        // Closing the zip stream closes inputStream as well, also when an entry fails.
        try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            byte[] buffer = new byte[BUFFER];

            File saveDir = new File(save);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            // The snapshot is taken before anything is written, so files created earlier in this
            // same archive do not count as existing.
            List<String> existingFiles = getExistingFiles(saveDir);

            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String entryName = zipEntry.getName();
                File entryFile = new File(save, entryName);

                // Matching is by absolute path string against paths gathered under the same
                // folder.
                boolean fileExists = existingFiles.contains(entryFile.getAbsolutePath());

                if (!zipEntry.isDirectory()) {
                    // An entry is written when its path did not exist before this run, or when
                    // overwriteExisting is true.
                    if (!fileExists || overwriteExisting) {
                        // An archive may list a file before, or without, its folder entry, so the
                        // parent folder is created here.
                        File parentFile = new File(entryFile.getParent());
                        if (!parentFile.exists()) {
                            parentFile.mkdirs();
                        }

                        try (FileOutputStream fileOutputStream = new FileOutputStream(entryFile);
                             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, BUFFER)) {
                            int count;
                            // read returns -1 at the end of the current entry, not of the whole
                            // archive, so this loop copies exactly one entry.
                            while ((count = zipInputStream.read(buffer, 0, BUFFER)) != -1) {
                                bufferedOutputStream.write(buffer, 0, count);
                            }
                        }
                    }
                } else {
                    if (!fileExists || overwriteExisting) {
                        entryFile.mkdirs();
                    }
                }

                // For a skipped entry nothing was read, and its data is discarded here before the
                // next entry.
                zipInputStream.closeEntry();
            }
        } catch (IOException e) {
            // An IOException stops all remaining entries, but files already written stay on disk.
            Log.e("TAG", "Exception in data method", e);
        }
    }



    /**
     * Walks the tree depth first, adding each folder's contents before the folder itself. A
     * missing or unreadable folder gives null from listFiles and adds nothing.
     */
    private static List<String> getExistingFiles(File directory) {
        List<String> existingFiles = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    existingFiles.addAll(getExistingFiles(file));
                }
                existingFiles.add(file.getAbsolutePath());
            }
        }
        return existingFiles;
    }

    /**
     * Returns at once on the common ForkJoinPool, and the caller cannot wait for completion. data
     * catches IOException itself, so only unchecked exceptions reach exceptionally.
     */
    public static void dataAsync(Context context,String save, InputStream inputStream) {
        CompletableFuture.runAsync(() -> {
            data(context,save, inputStream);
        }).exceptionally(ex -> {
            Log.e("TAG", "Exception in data method", ex);
            return null;
        });
    }

    /**
     * A non-numeric or missing first line throws NumberFormatException, which neither this method
     * nor readZipFile catches.
     */
    public static void ReadMySave(Context context){
        try {
            InputStream MySave = context.getAssets().open("MySave.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(MySave));
            String line = reader.readLine();
            // The first line of MySave.txt must be a plain integer. unzipLaunch stays 0 if the asset
            // cannot be opened.
            unzipLaunch = Integer.parseInt(line);
            reader.close();
            MySave.close();
        } catch (IOException e) {
            Log.e("TAG", "Exception in data method", e);
        }
    }

    /**
     * Applies a preset: the first line names the SharedPreferences file, and each later line has
     * the form type:key:value. For example, "int:coins:500" stores the int 500 under "coins".
     * Lines that do not split into exactly three parts, such as string values containing ':', are
     * ignored, and unknown types are ignored too. Only the first line is trimmed.
     */
    public static void processAssetFile(Context context) {
        AssetManager assetManager = context.getAssets();
        try {
            InputStream inputStream = assetManager.open("ModifyPlayerPrefs.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            // 读取第一行以获取预设项名称
            String presetName = reader.readLine().trim();

            SharedPreferences sharedPreferences = context.getSharedPreferences(presetName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(":");
                if (parts.length == 3) {
                    String varType = parts[0];
                    String key = parts[1];
                    String value = parts[2];

                    // Both branches write the same way, so an existing key is replaced by the
                    // preset value.
                    if (sharedPreferences.contains(key)) {
                        if ("int".equals(varType)) {
                            editor.putInt(key, Integer.parseInt(value));
                        } else if ("float".equals(varType)) {
                            editor.putFloat(key, Float.parseFloat(value));
                        } else if ("bool".equals(varType)) {
                            editor.putBoolean(key, Boolean.parseBoolean(value));
                        } else if ("long".equals(varType)) {
                            editor.putLong(key, Long.parseLong(value));
                        } else if ("string".equals(varType)) {
                            editor.putString(key, value);
                        }
                    } else {
                        if ("int".equals(varType)) {
                            editor.putInt(key, Integer.parseInt(value));
                        } else if ("float".equals(varType)) {
                            editor.putFloat(key, Float.parseFloat(value));
                        } else if ("bool".equals(varType)) {
                            editor.putBoolean(key, Boolean.parseBoolean(value));
                        } else if ("long".equals(varType)) {
                            editor.putLong(key, Long.parseLong(value));
                        } else if ("string".equals(varType)) {
                            editor.putString(key, value);
                        }
                    }
                }
            }

            // Nothing is stored unless every line parses. A bad number throws
            // NumberFormatException before this point, and apply then persists all edits together
            // in the background.
            editor.apply();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs the preset, then checks the launch counter and starts one extraction per archive
     * present. The three archives can extract concurrently, each into its own folder.
     */
    public static void readZipFile(Context context) {
        try {
            ReadMySave(context);
            processAssetFile(context);
            AssetManager assetManager = context.getAssets();
            // The empty path lists the top-level asset names.
            String[] assetFiles = assetManager.list("");
            List<String> assetFileList = Arrays.asList(assetFiles);

            // 获取路径
            String ParentPath = context.getFilesDir().getParent();
            // Both folders are null while external storage is unavailable; their archives are then skipped.
            File ExtFilesDir = context.getExternalFilesDir(null);
            File ObbDir = context.getObbDir();
            String ExtParentPath = ExtFilesDir == null ? null : ExtFilesDir.getParent();
            String ObbPath = ObbDir == null ? null : ObbDir.getAbsolutePath();

            SharedPreferences preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            // The counter starts at 1 and extraction happens on the call where it equals unzipLaunch.
            // With unzipLaunch 3, the third call extracts. With unzipLaunch 0 or above 10 it never matches.
            // With unzipLaunch 10 it matches on every call once the counter stops at 10.
            int resumeCount = preferences.getInt("unzipCount", 1); // 默认为1

            // 计数器等于设定值时解压
            if (resumeCount == unzipLaunch) {
                // overwriteExisting is static and is never reset, so overwriting stays on for the rest
                // of the process.
                if (unzipLaunch >= 2) {overwriteExisting = true;}

                if (assetFileList.contains("save")) {
                    // The stream is handed to the background task, and data closes it when its zip
                    // stream closes.
                    InputStream zipFileStream = assetManager.open("save");
                    dataAsync(context,ParentPath, zipFileStream);
                }

                if (assetFileList.contains("extsave") && ExtParentPath != null) {
                    InputStream extFileStream = assetManager.open("extsave");
                    dataAsync(context,ExtParentPath, extFileStream);
                }

                if (assetFileList.contains("Obb") && ObbPath != null) {
                    InputStream obbFileStream = assetManager.open("Obb");
                    dataAsync(context,ObbPath, obbFileStream);
                }
            }
            // The counter stops at 10, and it is stored even on the run that extracted. For
            // example, stored 3 becomes 4 for the next call.
            if (resumeCount != 10) {
                resumeCount++;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("unzipCount", resumeCount);
                editor.apply();
            }
        } catch (IOException e) {
            Log.e("TAG", "Exception in data method", e);
        }
    }
}
