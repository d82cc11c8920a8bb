/*
 * Copies folders from the app's packaged assets into the app's data directory on external storage.
 * There are two ways in: a flat copy of one folder's direct entries, and a recursive copy that
 * walks subfolders and treats any asset path with no children as a file. Both ways skip a
 * destination file that already exists, so repeated calls only fill in missing files. Failures are
 * logged rather than thrown, so callers get no error signal.
 */
package com.bradavan.ar.recognition;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Commons {


    /**
     * Copy a single stream into another.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Only the `read` bytes of each 1024-byte chunk are written, because the last read is
        // usually shorter; the loop ends when `read` returns -1 at end of stream.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Returns the application's data path on external storage, ending with a slash.
     */
    public static String getAppDataPath(Context context) {
        // Above API 19 the path comes from the platform's per-app external files directory.
        if (Build.VERSION.SDK_INT > 19) {
            return context.getExternalFilesDir("").getAbsolutePath() + "/";
        }
        else {
            // Older releases build the same layout by hand under the external storage root, as
            // `<root>/Android/data/<package>/`.
            return Environment.getExternalStorageDirectory().toString()+"/Android/data/"+context.getPackageName()+"/";
        }
    }

    public static void copyFolderFromAssets(String folderPath, Context context) {
        AssetManager assetManager = context.getAssets();
        // The destination mirrors the asset path under the data path, e.g. "markers" becomes
        // `<data path>/markers`.
        File destinationDir = new File(Commons.getAppDataPath(context),folderPath);
        destinationDir.mkdirs();
        try {
            String [] files = assetManager.list(folderPath);
            for (String filename : files) {
                File file = new File(destinationDir, filename);
                // An existing file is skipped, never overwritten, so a rerun copies only what is
                // missing.
                if (!file.exists()) {
                    InputStream in = assetManager.open(folderPath + "/" + filename);
                    OutputStream out = new FileOutputStream(file);
                    try {
                        copyFile(in, out);
                    } catch (IOException e) {
                        // No partial file is left, so a later call copies it again.
                        file.delete();
                        // Rethrowing reaches the outer catch, which ends the loop, so the
                        // remaining entries in this folder are not copied on this call.
                        throw e;
                    }
                    in.close();
                    out.flush();
                    out.close();
                }
            }
        } catch (IOException e) {
            // Any I/O failure, including listing the folder, ends here and the method returns
            // normally.
            Log.e("Bradavan AR", "Error copying asset files, exception:"+e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Recursively copy folder from asset. Doesn't copy empty folders!
     */
    public static void copyFolderRecursivelyFromAssets(String folderPath, Context context) {
        File destinationDir = new File(Commons.getAppDataPath(context),folderPath);
        destinationDir.mkdirs();

        copyFileOrDirRecursively(folderPath,context);
    }

    private static void copyFileOrDirRecursively(String path, Context context) {
        AssetManager assetManager = context.getAssets();
        try {
            String assets[] = assetManager.list(path);
            // An asset path with no children is copied as a file, so an empty asset folder
            // produces no directory.
            if (assets.length == 0) {
                copyFile(path,context);
            } else {
                // The data path already ends with a slash, so plain concatenation gives e.g.
                // `<data path>/markers/set1`.
                String fullPath = getAppDataPath(context) + path;
                File dir = new File(fullPath);
                // `mkdir` creates a single level, which works because each parent is created
                // earlier in the recursion.
                if (!dir.exists())
                    dir.mkdir();
                // Each child path is built from its parent, e.g. "markers" and "a.dat" give
                // "markers/a.dat".
                for (String asset : assets)
                    copyFileOrDirRecursively(path + "/" + asset,context);
            }
        } catch (IOException e) {
            Log.e("Bradavan AR", "Error copying asset files, exception:"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the destination already exists, and that file is left untouched, or when
     * the copy fails, and no partial file is left behind.
     */
    private static boolean copyFile(String filename, Context context) {
        AssetManager assetManager = context.getAssets();
        String newFileName = getAppDataPath(context) + filename;
        File test = new File(newFileName);
        if (test.exists())
            return false;
        try {
            InputStream in = assetManager.open(filename);
            OutputStream out = new FileOutputStream(test);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
            return true;
        } catch (FileNotFoundException fnfe1) {
            Log.e("Bradavan AR", "Error copying asset files, exception:"+fnfe1.getMessage());
            fnfe1.printStackTrace();
        } catch (IOException e) {
            Log.e("Bradavan AR", "Error copying asset files, exception:"+e.getMessage());
            e.printStackTrace();
        }
        // Reached only after an exception, including failure to open the asset, so a partially
        // written file is removed.
        test.delete();
        return false;
    }

}
