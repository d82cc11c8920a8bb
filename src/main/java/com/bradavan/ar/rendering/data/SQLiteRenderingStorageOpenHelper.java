package com.bradavan.ar.rendering.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bradavan.ar.recognition.data.SQLiteRecognitionStorageOpenHelper;

/**
 * Opens the shared recognition database and adds the rendering tables (marker scenes and media
 * elements) that LocalRenderingService reads and writes.
 */
public class SQLiteRenderingStorageOpenHelper extends SQLiteRecognitionStorageOpenHelper {

    public SQLiteRenderingStorageOpenHelper(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        super.onCreate(sqLiteDatabase);
        createRenderingTables(sqLiteDatabase);
    }

    /**
     * The recognition helper opens the same file at the same version without knowing these
     * tables. When it created the file first, onCreate and onUpgrade never run here, so the
     * tables are made on every open if they are missing.
     */
    @Override
    public void onOpen(SQLiteDatabase sqLiteDatabase) {
        super.onOpen(sqLiteDatabase);
        if (!sqLiteDatabase.isReadOnly())
            createRenderingTables(sqLiteDatabase);
    }

    private static void createRenderingTables(SQLiteDatabase sqLiteDatabase) {
        // Untyped columns like the recognition tables. A marker has one scene per pattern code,
        // which saveMarkerScenes keeps by deleting before inserting.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + LocalRenderingService.MARKERSCENE_TABLENAME +
                " (markerId, patternCode INTEGER, sceneId, sceneJSON, updateDate, downloadDate, lastAccessDate" +
                ", cacheEnabled INTEGER, language)");
        // The primary key lets saveMediaElement replace an existing element.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + LocalRenderingService.MEDIAELEMENT_TABLENAME +
                " (id PRIMARY KEY, fileHash, fileUrl, updateDate, downloadDate, lastAccessDate)");
    }
}
