/*
 * Stores and reads marker scenes and media elements in SQLite tables, and extends the inherited
 * marker save, delete and cleanup so that scene rows follow their markers. Reads stamp
 * lastAccessDate on the rows they return. Writes go through InsertHelper with locking switched off
 * around the batch. Saving scenes replaces, inside one transaction, the rows for each markerId and
 * patternCode pair in the list. Insert errors are printed and swallowed, so callers are not told
 * that a save failed.
 */
package com.bradavan.ar.rendering.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.bradavan.ar.recognition.data.LocalRecognitionService;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.commons.Convert;
import com.bradavan.commons.StringJoiner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SQLite cache for marker scenes and media elements. It uses the same "bradavan.db" file as the
 * recognition data, so markers and scenes can be joined.
 */
public class LocalRenderingService extends LocalRecognitionService {

    /**
     * Table names are package-visible so that other classes in this package can build SQL against
     * the same tables.
     */
    static final String MEDIAELEMENT_TABLENAME = "MediaElements";
    static final String MARKERSCENE_TABLENAME = "MarkerScene";

    public LocalRenderingService(Context context){
        super();
        _databaseHelper = getSQLiteStorageOpenHelper(context);
        // Opening the database here makes the helper create or upgrade it on construction, rather
        // than on the first query.
        _databaseHelper.getReadableDatabase();

    }

    protected  static SQLiteRenderingStorageOpenHelper getSQLiteStorageOpenHelper(Context context){
        // The name and version passed here must match those given to the helper below, since both
        // refer to the same database file.
        SQLiteRenderingStorageOpenHelper.loadPrecompiledDatabase(context,"bradavan.db",8);
        return new SQLiteRenderingStorageOpenHelper(context, "bradavan.db",8);
    }

    /**
     * An empty markerId drops both the markerId and the patternCode filters, and an empty sceneId
     * drops the sceneId filter; with both empty every scene row is returned. Each call also
     * updates lastAccessDate on the matched rows.
     */
    public List<MarkerScene> getMarkerScenes(String markerId, int patternCode, String sceneId) {
        String findSql;
        String whereClause;

        // Slots are 0 markerId, 1 patternCode, 2 sceneId, and the "?" placeholders must line up
        // with whereArgs. For example, markerId "m1", patternCode -1 and sceneId "" give
        // "markerId=? and patternCode=-1" with args ["m1"].
        String[] whereParts = new String[3];
        List<String> whereArgs = new ArrayList<>();
        if(!"".equals(markerId)) {
            whereParts[0] = "markerId=?";
            whereArgs.add(String.valueOf(markerId));
            // patternCode is an int, so it is inlined into the SQL rather than bound.
            whereParts[whereParts.length-2] = "patternCode=" + Integer.toString(patternCode);
        }
        if(!"".equals(sceneId)) {
            whereParts[whereParts.length-1] = "sceneId=?";
            whereArgs.add(String.valueOf(sceneId));
        }

        whereClause = StringJoiner.join(" and ", whereParts, StringJoiner.StringJoinOption.IgnoreNullValues);

        if(whereClause == null || whereClause.isEmpty())
            findSql = "select * from " + MARKERSCENE_TABLENAME;
        else
            findSql = "select * from " + MARKERSCENE_TABLENAME + " where " + whereClause;


        // A writable handle is needed because the same call ends with an update statement.
        SQLiteDatabase database = _databaseHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery(findSql, whereArgs.toArray(new String[0]));

        List<MarkerScene> markerScenes = new ArrayList<>();
        // Column indexes are looked up once per query, before the row loop.
        if (cursor.getCount() > 0) {
            int markerIdCol = cursor.getColumnIndex("markerId");
            int sceneIdCol = cursor.getColumnIndex("sceneId");
            int sceneJSONCol = cursor.getColumnIndex("sceneJSON");
            int downloadDateCol = cursor.getColumnIndex("downloadDate");
            int updateDateCol = cursor.getColumnIndex("updateDate");
            int patternCodeCol = cursor.getColumnIndex("patternCode");
            int cacheEnabledCol = cursor.getColumnIndex("cacheEnabled");
            int languageCol = cursor.getColumnIndex("language");

            // Dates are stored as JSON date strings and converted back with Convert. cacheEnabled
            // is stored as an integer, where 1 means true.
            while (cursor.moveToNext()) {
                MarkerScene markerScene = new MarkerScene(
                        cursor.getString(markerIdCol),
                        cursor.getInt(patternCodeCol),
                        cursor.getString(sceneIdCol),
                        cursor.getString(sceneJSONCol),
                        Convert.JSONDateToJavaDate(cursor.getString(updateDateCol)),
                        Convert.JSONDateToJavaDate(cursor.getString(downloadDateCol)),
                        (cursor.getInt(cacheEnabledCol) == 1),
                        cursor.getString(languageCol)
                        );
                markerScenes.add(markerScene);
            }
        }
        cursor.close();
        List<String> updateArgs = new ArrayList<>();
        // The date must come first: it binds to the "lastAccessDate = ?" placeholder, and the
        // filter arguments follow in the same order as in the select.
        updateArgs.add(Convert.DateToJSONString(new Date()));
        updateArgs.addAll(whereArgs);
        String updateSql = "update " + MARKERSCENE_TABLENAME + " SET lastAccessDate = ? ";
        // When whereClause has content, the same filter as the select applies, so only the rows
        // just read are stamped.
        if(whereClause == null || !whereClause.isEmpty())
            updateSql += "where " + whereClause;
        database.execSQL(updateSql, updateArgs.toArray(new String[0]));

        return markerScenes;
    }

    /**
     * The deletes use the markerId argument, while the inserted rows take each scene's own
     * getMarkerId(). Pattern codes that are not in the list keep their existing rows. A null list
     * is logged and nothing is written.
     */
    public void saveMarkerScenes(List<MarkerScene> markerScenes, String markerId) {
        Log.d("saveMarkerScenes", "saving marker " + markerId);
        if(markerScenes == null)
            Log.e("saveMarkerScenes","markerScenes IS NULL");
        SQLiteDatabase database  = _databaseHelper.getWritableDatabase();
        if (database == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");

        if(markerScenes != null) {
            // One transaction holds the deletes and the inserts, so a failed insert keeps the
            // stored scenes.
            database.beginTransaction();
            for(MarkerScene scene : markerScenes) {
                // A list with repeated pattern codes simply repeats the same delete, and all of
                // those scenes are then inserted.
                database.delete(MARKERSCENE_TABLENAME, "markerId=? AND patternCode=" + scene.getPatternCode(), new String[]{String.valueOf(markerId)});
            }
        }
        if(markerScenes != null) {
            DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(database, MARKERSCENE_TABLENAME);
            int markerIdCol = helper.getColumnIndex("markerId");
            int sceneIdCol = helper.getColumnIndex("sceneId");
            int sceneJSONCol = helper.getColumnIndex("sceneJSON");
            int updateDateCol = helper.getColumnIndex("updateDate");
            int downloadDateCol = helper.getColumnIndex("downloadDate");
            int lastAccessDateCol = helper.getColumnIndex("lastAccessDate");
            int patternCodeCol = helper.getColumnIndex("patternCode");
            int cacheEnabledCol = helper.getColumnIndex("cacheEnabled");
            int languageCol = helper.getColumnIndex("language");

            try {
                // Locking is turned off only for the batch and restored in finally, even when an
                // insert fails; the transaction then rolls back.
                database.setLockingEnabled(false);
                for (MarkerScene scene : markerScenes) {
                    helper.prepareForInsert();
                    helper.bind(markerIdCol, scene.getMarkerId());
                    helper.bind(patternCodeCol, scene.getPatternCode());
                    helper.bind(sceneIdCol, scene.getSceneId());
                    helper.bind(sceneJSONCol, scene.getSceneJSON());
                    helper.bind(downloadDateCol, Convert.DateToJSONString(scene.getDownloadDate()));
                    helper.bind(updateDateCol, Convert.DateToJSONString(scene.getUpdateDate()));
                    // Saving counts as an access, so lastAccessDate is set to now for every
                    // inserted row.
                    helper.bind(lastAccessDateCol, Convert.DateToJSONString(new Date()));
                    helper.bind(cacheEnabledCol, scene.isCacheEnabled() ? 1 : 0);
                    helper.bind(languageCol, scene.getLanguage());
                    // execute reports a failed insert as -1 rather than throwing.
                    if (helper.execute() == -1)
                        throw new SQLiteException("insert into " + MARKERSCENE_TABLENAME + " failed");
                }
                // Reached only if every insert succeeded; otherwise endTransaction below rolls
                // back both the deletes and the inserts.
                database.setTransactionSuccessful();
            } catch (Exception ex) {
                // The exception is not rethrown, so a caller cannot tell a rolled-back save from a
                // successful one.
                ex.printStackTrace();
            } finally {
                helper.close();
                database.setLockingEnabled(true);
                database.endTransaction();
            }
        }
    }

    /**
     * Returns null when no row has this id; if several rows match, the last one read wins.
     * lastAccessDate is updated only when a row was found, and only after the cursor is closed.
     */
    public MediaElement getMediaElement(String mediaId) {
        String findSql = "select * from " + MEDIAELEMENT_TABLENAME +
                " where id=?";

        SQLiteDatabase database  = _databaseHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(findSql, new String[]{String.valueOf(mediaId)});

        MediaElement mediaElement = null;
        boolean isAvailable = false;
        if (cursor.getCount() > 0) {
            isAvailable = true;
            int idCol = cursor.getColumnIndex("id");
            int hashCol = cursor.getColumnIndex("fileHash");
            int fileUrlCol = cursor.getColumnIndex("fileUrl");
            int updateDateCol = cursor.getColumnIndex("updateDate");
            int downloadDateCol = cursor.getColumnIndex("downloadDate");

            while (cursor.moveToNext()) {
                mediaElement = new MediaElement(
                        cursor.getString(idCol),
                        cursor.getString(fileUrlCol),
                        cursor.getString(hashCol),
                        Convert.JSONDateToJavaDate(cursor.getString(updateDateCol)),
                        Convert.JSONDateToJavaDate(cursor.getString(downloadDateCol))
                );
            }
        }
        cursor.close();
        if(isAvailable)
            updateMediaElementLastAccessDate(mediaId);
        return mediaElement;
    }

    /**
     * With replaceIfExisting, prepareForReplace makes SQLite replace any row that conflicts on a
     * unique key. A plain insert would instead fail on such a row, and execute's result is not
     * checked here. Unlike the scene save, this write runs outside an explicit transaction, and
     * errors are printed and swallowed.
     */
    public void saveMediaElement(MediaElement element, boolean replaceIfExisting) {
        SQLiteDatabase database  = _databaseHelper.getWritableDatabase();
        if(database == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(database,MEDIAELEMENT_TABLENAME);
        int idCol = helper.getColumnIndex("id");
        int hashCol = helper.getColumnIndex("fileHash");
        int fileUrlCol = helper.getColumnIndex("fileUrl");
        int updateDateCol = helper.getColumnIndex("updateDate");
        int downloadDateCol = helper.getColumnIndex("downloadDate");
        int lastAccessDateCol = helper.getColumnIndex("lastAccessDate");

        try{
            database.setLockingEnabled(false);
            if(!replaceIfExisting)
                helper.prepareForInsert();
            else
                helper.prepareForReplace();
            helper.bind(idCol,element.getMediaId());
            helper.bind(hashCol,element.getFileHash());
            helper.bind(fileUrlCol,element.getFileUrl());
            helper.bind(updateDateCol,Convert.DateToJSONString(element.getUpdateDate()));
            helper.bind(downloadDateCol, Convert.DateToJSONString(element.getDownloadDate()));
            // Saving counts as an access, so lastAccessDate is set to now.
            helper.bind(lastAccessDateCol,Convert.DateToJSONString(new Date()));
            helper.execute();

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            helper.close();
            database.setLockingEnabled(true);
        }

    }

    public void deleteMediaElement(String mediaId){
        SQLiteDatabase database  = _databaseHelper.getWritableDatabase();
        if(database == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        database.delete(MEDIAELEMENT_TABLENAME,"id=?",new String[]{String.valueOf(mediaId)});
    }

    private void updateMediaElementLastAccessDate(String mediaId){
        SQLiteDatabase database  = _databaseHelper.getWritableDatabase();
        if(database == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        database.execSQL("update " + MEDIAELEMENT_TABLENAME + " SET lastAccessDate = ? " + "WHERE id=?" , new String[]{Convert.DateToJSONString(new Date()), String.valueOf(mediaId)});
    }

    /**
     * Removes scene rows whose markerId no longer appears in the Markers table, which makes it
     * meaningful only after the markers have been pruned.
     */
    private static void deleteObsoleteMarkerScenes(SQLiteDatabase database){
        database.execSQL("DELETE from " + LocalRenderingService.MARKERSCENE_TABLENAME + " where markerId NOT IN (SELECT markerId FROM Markers)",new String[]{});
    }

    /**
     * The base marker row is saved first. Scenes are written only for the rendering Marker subtype
     * with a non-empty list, so an empty list leaves the stored scenes untouched.
     */
    @Override
    public void saveMarker(Marker marker, boolean replaceIfExisting){
        super.saveMarker(marker,replaceIfExisting);

        if(marker instanceof com.bradavan.ar.rendering.data.models.Marker) {
            com.bradavan.ar.rendering.data.models.Marker renderingMarker = (com.bradavan.ar.rendering.data.models.Marker)marker;
            if(renderingMarker.getMarkerScenes() != null && renderingMarker.getMarkerScenes().size() > 0){
                this.saveMarkerScenes(renderingMarker.getMarkerScenes(),marker.getMarkerId());
            }
        }
    }

    @Override
    public void deleteMarkers(Context renderingContext, String[] ids, boolean isRecognitionManagerRunning) {
        // The base class deletes the markers first, and the matching scene rows are removed
        // afterwards.
        super.deleteMarkers(renderingContext, ids, isRecognitionManagerRunning);
        String idsList = "";
        String[] idArgs = new String[ids.length];
        // Builds one placeholder per id: ids {"a","b"} give "?,?," which is trimmed to "?,?".
        for (int i = 0; i < ids.length; i++) {
            idsList += "?,";
            idArgs[i] = String.valueOf(ids[i]);
        }
        // Requires at least one id; with an empty array the trim becomes substring(0, -1), which
        // throws.
        idsList = idsList.substring(0, idsList.length() - 1);

        SQLiteDatabase database  = _databaseHelper.getWritableDatabase();
        if(database == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");

        String where = "markerId IN (" + idsList + ")";
        database.delete(MARKERSCENE_TABLENAME, where, idArgs);
    }

    /**
     * Runs the recognition cleanup first, so that scenes orphaned by any marker it removes are
     * dropped in the same call. Being static, it builds its own helper from context instead of
     * using an instance's helper.
     */
    public static void deleteObsoleteLocalData(Context context, boolean clearCache, boolean isRecognitionManagerRunning) {
        LocalRecognitionService.deleteObsoleteLocalData(context, clearCache, isRecognitionManagerRunning);
        SQLiteDatabase database  = LocalRenderingService.getSQLiteStorageOpenHelper(context).getWritableDatabase();
        if(database == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        LocalRenderingService.deleteObsoleteMarkerScenes(database);
    }
}
