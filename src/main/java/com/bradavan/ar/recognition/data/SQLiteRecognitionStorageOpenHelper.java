/*
 * Keeps the on-device SQLite store for recognition data. loadPrecompiledDatabase copies a bundled
 * database from the assets "databases/" folder into the app's database path, and the open helper
 * creates or upgrades five tables: Markers, MarkersDatabases, RecognitionModels, DiscoverModels
 * and DiscoverModelsMarkerKeypoints. The static fields are shared by every static method.
 * getDatabasePath and both copy methods read _context and _databaseName, so
 * loadPrecompiledDatabase must run first or they throw NullPointerException. The resolved path is
 * cached on the first call, so later calls ignore their databaseName argument.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bradavan.commons.Convert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class SQLiteRecognitionStorageOpenHelper extends SQLiteOpenHelper {

    private static boolean _dbChecked = false;
    //The Android's default system path of your application database.
    private static String _databasePath = null;
    private static String _databaseName = null;

    private static Context _context;

    public static void loadPrecompiledDatabase(Context context, String databaseName, int databaseVersion) {
        if (!_dbChecked) {
            // The flag is set before the copy is tried, so a failed copy is not retried again in
            // this process.
            _dbChecked = true;
            _context = context;
            _databaseName = databaseName;
            try {
                // Any exception is only logged, so callers cannot tell whether the copy happened.
                createDataBaseFromAssets();
            } catch (Exception ex) {
                Log.e("SQLiteStorageOpenHelper", "loadPrecompiledDatabase error:" + ex.getMessage());
            }
        }
    }

    public SQLiteRecognitionStorageOpenHelper(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        // IF NOT EXISTS makes each statement a no-op when the table is already present. Most
        // columns have no declared type, which SQLite accepts.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Markers (markerId PRIMARY KEY, markerDatabaseId, customData, publishedFrom" +
                ", publishedTo, cacheEnabled" +
               ", updateDate, downloadDate, lastAccessDate, arLogoEnabled, isGeolocalized)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS MarkersDatabases (id PRIMARY KEY, code" +
                ", customData, cloud, updateDate, downloadDate, lastAccessDate)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS RecognitionModels (id PRIMARY KEY, code" +
                ", localHash, serverHash, updateDate, downloadDate, url, quantized, " +
                "height, width, channel, batch, listClass)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DiscoverModels (id PRIMARY KEY, uniqueId" +
                        ", contentId, localHash, serverHash, synced, status, errMsg, contentData)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DiscoverModelsMarkerKeypoints " +
                "(id, keyPointId, markerId, " +
                    "PRIMARY KEY (id, keyPointId))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only this first block tests equality; every later block tests "less than". An upgrade
        // therefore applies each later step in order: from version 4, the blocks for 5, 6, 7 and 8
        // all run.
        if (oldVersion == 1)
        {
            //from version 1 to version 2 new fields added to Marker table
            sqLiteDatabase.execSQL("ALTER TABLE Markers ADD COLUMN publishedFrom");
            sqLiteDatabase.execSQL("ALTER TABLE Markers ADD COLUMN publishedTo");
            sqLiteDatabase.execSQL("ALTER TABLE Markers ADD COLUMN cacheEnabled INTEGER");
            //fill the new columns of the existing markers with default values
            Date date = new Date();
            // Both publish dates get the same current instant and cache is off. Marker.isObsolete
            // therefore reports these rows as obsolete whenever their database is a cloud one.
            sqLiteDatabase.execSQL("UPDATE Markers SET publishedFrom='"+ Convert.DateToJSONString(date)+"', publishedTo='"+Convert.DateToJSONString(date) +"', cacheEnabled=0");
        }
        if (oldVersion < 3) {
            //from version 2 to version 3 new field added to Marker table
            sqLiteDatabase.execSQL("ALTER TABLE Markers ADD COLUMN arLogoEnabled INTEGER");
        }
        // This creates the table with eight columns only; the version 6 block then adds the five
        // input-shape columns.
        if (oldVersion < 5) {
            //RecognitionModels table added
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS RecognitionModels (id PRIMARY KEY, code" +
                    ", localHash, serverHash, updateDate, downloadDate, url, quantized)");
        }
        if (oldVersion < 6) {
            // Each ALTER has its own try block, so a failing column, such as one that already
            // exists, is skipped and the other columns are still added.
            try {
                sqLiteDatabase.execSQL("ALTER TABLE RecognitionModels ADD COLUMN height");
            }catch (Exception ex) {}
            try {
                sqLiteDatabase.execSQL("ALTER TABLE RecognitionModels ADD COLUMN width");
            }catch (Exception ex) {}
            try {
                sqLiteDatabase.execSQL("ALTER TABLE RecognitionModels ADD COLUMN channel");
            }catch (Exception ex) {}
            try {
                sqLiteDatabase.execSQL("ALTER TABLE RecognitionModels ADD COLUMN batch");
            }catch (Exception ex) {}
            try {
                sqLiteDatabase.execSQL("ALTER TABLE RecognitionModels ADD COLUMN listClass");
            }catch (Exception ex) {}
        }
        if (oldVersion < 7) {
            try {
                sqLiteDatabase.execSQL("ALTER TABLE Markers ADD COLUMN isGeolocalized");
            }catch (Exception ex) {}
        }
        if (oldVersion < 8) {
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DiscoverModels (id PRIMARY KEY, uniqueId" +
                    ", contentId, localHash, serverHash, synced, status, errMsg, contentData)");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DiscoverModelsMarkerKeypoints " +
                    "(id, keyPointId, markerId, " +
                    "PRIMARY KEY (id, keyPointId))");
        }
    }

    /**
     * Returns true only when no file existed and the copy succeeded. It returns false both when
     * the file is already present and when the copy fails.
     */
    public static boolean createDataBaseFromAssets() throws IOException {
        boolean dbExist = checkDataBase();
        if(!dbExist) {
            try {
                return copyDataBaseFromAssets();
            } catch (IOException e) {
                Log.e("SQLiteStorageOpenHelper", "createDataBaseFromAssets error:" + e.getMessage());
            }
        }
        return false;
    }

    private static boolean checkDataBase(){
        try{
            // Only existence is checked, so an empty or partial file from an earlier failed copy
            // counts as present and blocks a new copy.
            String databasePath = getDatabasePath(_databaseName);
            File dbFile = new File(databasePath);
            return dbFile.exists();
        } catch(SQLiteException e){
            Log.e("SQLiteStorageOpenHelper", "checkDataBase error:" + e.getMessage());
            return false;
        }
    }

    private static boolean copyDataBaseFromAssets() throws IOException{
        // Both streams are closed on every path, also when a read or write fails.
        try (InputStream myInput = _context.getAssets().open("databases/"+_databaseName);
             // Open the empty db at its path as the output stream
             OutputStream myOutput = new FileOutputStream(getDatabasePath(_databaseName))) {
            // transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // The loop ends when read returns -1 at end of stream. Each pass writes only the bytes
            // actually read, which can be fewer than 1024.
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            return true;
        } catch (Exception ex) {
            //File does not exists. Continue.
            return false;
        }
    }

    //gets the default place for internal app data storage
    public static String getDatabasePath(String databaseName) {
        // Once set, the cached path is returned for any databaseName.
        if (_databasePath != null) {
            return _databasePath;
        }
        String path = _context.getDatabasePath(databaseName).getPath();
        // For example, a resolved path ending in "markers" becomes "markers.db", while one already
        // ending in ".db" is kept as is.
        if (!path.endsWith(".db")) {
            path += ".db";
        }
        File finalFile = new File(path);
        // The parent folder is created so that FileOutputStream can create the file inside it.
        if (!finalFile.getParentFile().exists()) {
            finalFile.getParentFile().mkdirs();
        }
        _databasePath = path;
        return _databasePath;
    }

    /**
     * Unlike createDataBaseFromAssets, this skips the existence check and overwrites any current
     * file. Every failure is swallowed and reported only as false.
     */
    public static boolean forceCopyDataBaseFromAssets() throws IOException {
        // Both streams are closed on every path, also when a read or write fails.
        try (InputStream myInput = _context.getAssets().open("databases/"+_databaseName);
             // Open the empty db at its path as the output stream
             OutputStream myOutput = new FileOutputStream(getDatabasePath(_databaseName))) {
            // transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            return true;
        } catch (Exception ex) {
            // nothing to do here
        }
        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes any database this helper has opened when the helper is garbage-collected.
        close();
        super.finalize();
    }
}
