package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.ar.recognition.data.models.DiscoverModel;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.ar.recognition.data.models.MarkerSyncRequestData;
import com.bradavan.commons.Convert;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The local recognition service.
 *
 * This service is used to access the local SQLite storage used to manage offline recognition.
 *
 */
public class LocalRecognitionService {
    protected static final String MARKER_TABLENAME = "Markers";
    private static final String MARKERDATABASE_TABLENAME = "MarkersDatabases";
    private static final String DEEPMODELS_TABLENAME = "RecognitionModels";
    private static final String DISCOVERMODELS_TABLENAME = "DiscoverModels";
    private static final String DISCOVERMARKERKEYPOINTS_TABLENAME = "DiscoverModelsMarkerKeypoints";

    /**
     * This stays null after the protected constructor. A subclass must assign it before any
     * instance method runs, since every one of them dereferences it.
     */
    protected SQLiteRecognitionStorageOpenHelper _databaseHelper;

    /**
     * Constructor without a database helper, to be set by subclasses.
     */
    protected LocalRecognitionService () {

    }

    /**
     * Constructor.
     * @param context Your activity's context.
     */
    public LocalRecognitionService(Context context) {
        // Each instance gets its own helper. The static deleteObsoleteLocalData builds a separate
        // one through the same factory.
        _databaseHelper = getSQLiteStorageOpenHelper(context);
    }

    /**
     * Returns a new SQLiteStorageOpenHelper by load a stored sqlite database.
     * @param context Your activity's context.
     * @return The new SQLiteRecognitionStorageOpenHelper
     */
    protected static SQLiteRecognitionStorageOpenHelper getSQLiteStorageOpenHelper(Context context) {
        // Both calls take the same file name and the same numeric value, so change them together.
        // The precompiled copy is loaded before the helper is created for that file.
        SQLiteRecognitionStorageOpenHelper.loadPrecompiledDatabase(context, "bradavan.db", 8);
        return new SQLiteRecognitionStorageOpenHelper(context,"bradavan.db",8);
    }

    /**
     * Escapes single quotes in a value put inside a quoted SQL literal.
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so the value stays inside a '...' literal, e.g. it's becomes
        // it''s. A null value stays null and is concatenated as the text null, so the query then
        // compares against the literal string null.
        return value != null ? value.replace("'", "''") : null;
    }

    /**
     * Returns a stored Marker.
     *
     * @param markerId The id of the marker to retrieve.
     * @return The Marker with the specified id, or null if not found.
     */
    public Marker getMarker (String markerId) {
        String sql = "select * from "+MARKER_TABLENAME+" where markerId='"+
                escapeSql(markerId)+"'";

        SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        // The count is read first so that the last-access update below runs only when a row
        // exists. If several rows match, the last one read wins.
        boolean result = cursor.getCount() > 0;
        Marker toReturn = null;
        if (result) {
            int markerIdIndex = cursor.getColumnIndex("markerId");
            int markerDatabaseIdIndex = cursor.getColumnIndex("markerDatabaseId");
            int customDataIndex = cursor.getColumnIndex("customData");
            int publishedFromIndex = cursor.getColumnIndex("publishedFrom");
            int publishedToIndex = cursor.getColumnIndex("publishedTo");
            int cacheEnabledIndex = cursor.getColumnIndex("cacheEnabled");
            int updateDateIndex = cursor.getColumnIndex("updateDate");
            int downloadDateIndex = cursor.getColumnIndex("downloadDate");
            int arLogoEnabledIndex = cursor.getColumnIndex("arLogoEnabled");
            int isGeolocalizedIndex = cursor.getColumnIndex("isGeolocalized");
            while (cursor.moveToNext()) {
                // Published-from and published-to are null-checked, but the update and download
                // dates are parsed as stored. Those two columns are expected to be set, and
                // saveMarker always writes them.
                toReturn = new Marker(
                        cursor.getString(markerIdIndex),
                        cursor.getInt(arLogoEnabledIndex) > 0,
                        "",
                        cursor.getString(customDataIndex),
                        cursor.getString(publishedFromIndex) != null ? Convert.JSONDateToJavaDate(cursor.getString(publishedFromIndex)) : null,
                        cursor.getString(publishedToIndex) != null ? Convert.JSONDateToJavaDate(cursor.getString(publishedToIndex)) : null,
                        cursor.getInt(cacheEnabledIndex) > 0,
                        Convert.JSONDateToJavaDate(cursor.getString(updateDateIndex)),
                        Convert.JSONDateToJavaDate(cursor.getString(downloadDateIndex)),
                        null,
                        cursor.getInt(isGeolocalizedIndex) > 0);
                // The database is looked up by id only, with a null code. This lookup also
                // refreshes that database's last access date.
                toReturn.setDatabase(getMarkerDatabase(cursor.getString(markerDatabaseIdIndex), null));
            }
        }
        cursor.close();
        if (result) {
            // This runs after the cursor is closed. deleteOldestMarkers orders by lastAccessDate,
            // so every read pushes the marker later in the eviction order.
            updateMarkerLastAccessDate(markerId);
        }
        return toReturn;
    }

    /**
     * Stores a marker.
     *
     * @param marker The marker to store.
     * @param allowReplace Replace the marker if already present.
     */
    public void saveMarker(Marker marker, boolean allowReplace) {
        // A null marker is ignored without touching the database.
        if (marker == null)
            return;

        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, MARKER_TABLENAME);

        final int markerId = insertHelper.getColumnIndex("markerId");
        final int markerDatabaseId = insertHelper.getColumnIndex("markerDatabaseId");
        final int customData = insertHelper.getColumnIndex("customData");
        final int publishedFrom = insertHelper.getColumnIndex("publishedFrom");
        final int publishedTo = insertHelper.getColumnIndex("publishedTo");
        final int cacheEnabled = insertHelper.getColumnIndex("cacheEnabled");
        final int updateDate = insertHelper.getColumnIndex("updateDate");
        final int downloadDate = insertHelper.getColumnIndex("downloadDate");
        final int lastAccessDate = insertHelper.getColumnIndex("lastAccessDate");
        final int arLogoEnabled = insertHelper.getColumnIndex("arLogoEnabled");
        final int isGeolocalized = insertHelper.getColumnIndex("isGeolocalized");

        try {
            // Locking is turned off only for this insert. The finally block turns it back on,
            // including after a failure.
            db.setLockingEnabled(false);

            //metto in append il contenuto aggiornato
            if (!allowReplace) {
                // Without replace, a row that the table rejects as a duplicate is not written and
                // the stored one is kept.
                insertHelper.prepareForInsert();
            } else {
                insertHelper.prepareForReplace();
            }

            insertHelper.bind(markerId, marker.getMarkerId());
            // marker.getDatabase() must be non-null. Otherwise the exception is caught below and
            // nothing is stored, not even the database row.
            insertHelper.bind(markerDatabaseId, marker.getDatabase().getId());
            insertHelper.bind(customData, marker.getCustomData());
            if (marker.getPublishedFrom() != null)
                insertHelper.bind(publishedFrom, Convert.DateToJSONString(marker.getPublishedFrom()));
            if (marker.getPublishedTo() != null)
                insertHelper.bind(publishedTo, Convert.DateToJSONString(marker.getPublishedTo()));
            insertHelper.bind(cacheEnabled, marker.isCacheEnabled());
            insertHelper.bind(downloadDate, Convert.DateToJSONString(marker.getDownloadDate()));
            insertHelper.bind(updateDate, Convert.DateToJSONString(marker.getUpdateDate()));
            // lastAccessDate is set to now on every save, so a freshly stored marker is the last
            // candidate for deleteOldestMarkers.
            insertHelper.bind(lastAccessDate, Convert.DateToJSONString(new Date()));
            insertHelper.bind(arLogoEnabled, marker.isArLogoEnabled());
            insertHelper.bind(isGeolocalized, marker.isGeolocalized());

            // non specifico nemmeno il binding per i null
            insertHelper.execute();

            // The parent database row is always written with replace, and only after the marker
            // row. If a bind or execute above throws, this step is skipped.
            saveMarkerDatabase(marker.getDatabase(), true);

        } catch (Exception e) {
            // Failures are only printed. The caller gets no signal that the row was not written.
            e.printStackTrace();
        } finally {
            // rilascio l'insert helper
            insertHelper.close();
            db.setLockingEnabled(true);
        }
    }

    /**
     * Removes a stored marker.
     *
     * @param context The context of your activity.
     * @param markerId The marker's id.
     */
    public void deleteMarker(Context context, String markerId) {
        this.deleteMarkers(context, new String[]{markerId}, true);
    }

    /**
     * Removes a list of markers from the local storage.
     * @param context The context of your activity.
     * @param markersId The id of the markers to delete.
     * @param isRecognitionManagerRunning Specify if the recognition manager is running, in order to delete markers from memory also.
     */
    public void deleteMarkers(Context context, String[] markersId, boolean isRecognitionManagerRunning) {
        // Null or empty input does nothing. This check also guarantees that the trim below has a
        // trailing comma to drop.
        if (markersId == null || markersId.length == 0) return;

        String markersIdAsString = "";
        for ( String markerId : markersId) {
            // Builds a quoted IN list, e.g. {"a", "b'c"} gives 'a','b''c'.
            markersIdAsString = markersIdAsString + "'"+escapeSql(markerId)+"',";
        }
        markersIdAsString = markersIdAsString.substring(0, markersIdAsString.length()-1);

        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        db.delete(MARKER_TABLENAME, "markerId IN (" + markersIdAsString + ")", null);
        // A running recognition manager holds the markers itself, so they are removed through the
        // native side. Otherwise only the .dat files under markers/ are deleted. File names use
        // the raw id, not the escaped one.
        if (isRecognitionManagerRunning) {
            for (String markerId : markersId) {
                ARNativeWrapper.DeleteLocalMarker(markerId);
            }
        } else {
            String appDataPath = RecognitionManager.getAppDataPath(context);
            String markersPath = appDataPath + "markers/";
            for (String markerId : markersId) {
                File file = new File(markersPath + markerId + ".dat");
                if (file.exists())
                    file.delete();
            }
        }
    }

    /**
     * Gets a stored marker database, querying by id, or by code when the id is empty.
     *
     * @param id The marker database id, or an empty string to query by code.
     * @param code The marker database code, used when the id is empty.
     * @return The marker database, or null if not found.
     */
    public MarkerDatabase getMarkerDatabase(String id, String code) {
        String codeSql = "select * from "+MARKERDATABASE_TABLENAME+" where code='"+
                (code != null ? code.replace("'", "''") : code)+"'";
        // Any id other than the empty string, null included, selects the id query. Only ""
        // switches to the code query, where the code is escaped the same way as escapeSql.
        String sql = (!"".equals(id) ? "select * from "+MARKERDATABASE_TABLENAME+" where id='"+
                escapeSql(id)+"'" : codeSql);
        SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        boolean result = cursor.getCount() > 0;
        MarkerDatabase toReturn = null;
        if (result) {
            int markerDatabaseIdIndex = cursor.getColumnIndex("id");
            int markerDatabaseCodeIndex = cursor.getColumnIndex("code");
            int markerDatabaseCustomDataIndex = cursor.getColumnIndex("customData");
            int markerDatabaseCloudIndex = cursor.getColumnIndex("cloud");
            int markerDatabaseUpdateDateIndex = cursor.getColumnIndex("updateDate");
            int markerDatabaseDownloadDateIndex = cursor.getColumnIndex("downloadDate");
            while (cursor.moveToNext()) {
                toReturn = new MarkerDatabase(cursor.getString(markerDatabaseIdIndex),
                        cursor.getString(markerDatabaseCodeIndex),
                        cursor.getString(markerDatabaseCustomDataIndex),
                        cursor.getInt(markerDatabaseCloudIndex) > 0,
                        Convert.JSONDateToJavaDate(cursor.getString(markerDatabaseUpdateDateIndex)),
                        Convert.JSONDateToJavaDate(cursor.getString(markerDatabaseDownloadDateIndex)));
            }
        }
        cursor.close();
        if (result) {
            updateMarkerDatabaseLastAccessDate(id);
        }
        return toReturn;
    }

    /**Adds a MarkerDB in the local storage. Pass true to replace
     * the MarkerDB if already defined.
     *
     * @param markerDatabase The marker database to store.
     * @param allowReplace Replace the marker database if already present.
     */
    public void saveMarkerDatabase(MarkerDatabase markerDatabase, boolean allowReplace) {
        if (markerDatabase == null)
            return;

        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, MARKERDATABASE_TABLENAME);

        final int markerDatabaseId = insertHelper.getColumnIndex("id");
        final int markerDatabaseCode = insertHelper.getColumnIndex("code");
        final int markerDatabaseCustomData = insertHelper.getColumnIndex("customData");
        final int markerDatabaseCloud = insertHelper.getColumnIndex("cloud");
        final int markerDatabaseUpdateDate = insertHelper.getColumnIndex("updateDate");
        final int markerDatabaseDownloadDate = insertHelper.getColumnIndex("downloadDate");
        final int markerDatabaseLastAccessDate = insertHelper.getColumnIndex("lastAccessDate");

        try {
            db.setLockingEnabled(false);

            //metto in append il contenuto aggiornato
            if (!allowReplace) {
                insertHelper.prepareForInsert();
            } else {
                insertHelper.prepareForReplace();
            }

            insertHelper.bind(markerDatabaseId, markerDatabase.getId());
            insertHelper.bind(markerDatabaseCode, markerDatabase.getCode());
            insertHelper.bind(markerDatabaseCustomData, markerDatabase.getCustomData());
            // The cloud flag stored here is what getMarkersSyncRequestData and deleteOldestMarkers
            // filter on with cloud=1.
            insertHelper.bind(markerDatabaseCloud, markerDatabase.getCloud());
            insertHelper.bind(markerDatabaseDownloadDate, Convert.DateToJSONString(markerDatabase.getDownloadDate()));
            insertHelper.bind(markerDatabaseUpdateDate, Convert.DateToJSONString(markerDatabase.getUpdateDate()));
            insertHelper.bind(markerDatabaseLastAccessDate, Convert.DateToJSONString(new Date()));

            // non specifico nemmeno il binding per i null
            insertHelper.execute();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // rilascio l'insert helper
            insertHelper.close();
            db.setLockingEnabled(true);
        }
    }

    /**
     * Removes a marker database from the local storage.
     *
     * @param id The database id.
     */
    public void deleteMarkerDatabase(String id) {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        // Only the database row is removed. Markers whose markerDatabaseId points to it are left
        // in place.
        db.delete(MARKERDATABASE_TABLENAME, "id='" + escapeSql(id) + "'", null);
    }

    /**
     * Updates the last access date of a marker database (cache cleaning)
     *
     * @param id The database id.
     */
    private void updateMarkerDatabaseLastAccessDate(String id) {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        // Writes the current time as text in the same format the save methods use, so that
        // ordering by lastAccessDate compares like with like.
        String updateSql = "update "+MARKERDATABASE_TABLENAME+" SET "+
                "lastAccessDate"+
                "='"+Convert.DateToJSONString(new Date())+"'"+
                " WHERE "+"id"+"='"+
                escapeSql(id)+"'";
        db.execSQL(updateSql, new String[]{});
    }

    /**
     * Updates the last access date of a marker (cache cleaning)
     *
     * @param markerId The marker id.
     */
    private void updateMarkerLastAccessDate(String markerId) {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        String updateSql = "update "+MARKER_TABLENAME+" SET "+
                "lastAccessDate"+
                "='"+Convert.DateToJSONString(new Date())+"'"+
                " WHERE "+"markerId"+"='"+
                escapeSql(markerId)+"'";
        db.execSQL(updateSql, new String[]{});
    }

    /**
     * Deletes obsolete markers from the device storage (markers that were published but are no longer)
     *
     * @param context The context of your activity.
     * @param deleteFilesNotInSqlite Remove markers from device storage which are no longer referenced in the storage.
     * @param isRecognitionManagerRunning Specify if the recognition manager is running, to remove markers from memory also.
     */
    public static void deleteObsoleteLocalData(Context context, boolean deleteFilesNotInSqlite, boolean isRecognitionManagerRunning){
        // This is a static entry point. It opens its own helper, which also reloads the
        // precompiled database as the constructor does.
        SQLiteRecognitionStorageOpenHelper databaseHelper = getSQLiteStorageOpenHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        deleteObsoleteMarkers(context, db, deleteFilesNotInSqlite, isRecognitionManagerRunning);
        databaseHelper.close();
    }

    /**
     * Deletes obsolete markers from the device storage (markers that were published but are no longer)
     *
     * @param context The context of your activity.
     * @param db SQLiteDatabase object providing access for markers in filesystem that you want to delete
     * @param deleteFilesNotInSqlite Remove markers from device storage which are no longer referenced in the storage.
     * @param isRecognitionManagerRunning Specify if the recognition manager is running, to remove markers from memory also.
     */
    private static void deleteObsoleteMarkers(Context context, SQLiteDatabase db, boolean deleteFilesNotInSqlite, boolean isRecognitionManagerRunning) {
        String dataBasePath;
        StringBuilder markerFileName;
        List<String> markerFileNameList  = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT markerId, publishedFrom, publishedTo, isGeolocalized from " + LocalRecognitionService.MARKER_TABLENAME, null);
        // This path has no trailing slash; the per-file path below adds one.
        dataBasePath=RecognitionManager.getAppDataPath(context)+"markers";
        Date dateTemp;
        // This is the expiry cutoff: today's midnight, the current time with the hour of day,
        // minutes, seconds and milliseconds set to zero. The per-row check and the final SQL
        // delete both use this one value, so they agree on what has expired.
        Calendar dateTime = Calendar.getInstance();
        dateTime.set(Calendar.HOUR_OF_DAY,0);
        dateTime.set(Calendar.MINUTE,0);
        dateTime.set(Calendar.SECOND,0);
        dateTime.set(Calendar.MILLISECOND,0);
        // moveToFirst is needed before the do-while because the body reads the current row before
        // advancing. An empty table skips straight to the orphan sweep.
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            int markerIdIndex = cursor.getColumnIndex("markerId");
            int publishedToIndex = cursor.getColumnIndex("publishedTo");
            int isGeolocalizedIndex = cursor.getColumnIndex("isGeolocalized");
            do {
                boolean isGeolocalized = cursor.getInt(isGeolocalizedIndex) > 0;
                String markerId = cursor.getString(markerIdIndex);
                markerFileName = new StringBuilder(markerId+".dat");
                String sPublishedTo = cursor.getString(publishedToIndex);

                // A missing or empty end date is replaced by the cutoff itself. compareTo then
                // gives 0, and the marker counts as still published.
                if(sPublishedTo == null || sPublishedTo.isEmpty()) {
                    dateTemp = dateTime.getTime();
                } else {
                    dateTemp = Convert.JSONDateToJavaDate(sPublishedTo);
                }
                // Every row's file name is recorded before the expiry check. The orphan sweep
                // below therefore only removes files that have no row at all.
                markerFileNameList.add(markerFileName.toString());

                // geolocalized markers are removed together with expired ones
                int compareResult = dateTemp.compareTo(dateTime.getTime());
                // A marker is kept only when it is not geolocalized and its end date is on or
                // after the cutoff. An end date equal to the cutoff is still kept.
                if (compareResult >= 0 && !isGeolocalized) {
                    continue;
                }
                if (isRecognitionManagerRunning) {
                    ARNativeWrapper.DeleteLocalMarker(markerId);
                } else {
                    File file = new File(dataBasePath + "/" + markerFileName);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } while (cursor.moveToNext());
        }
        // This removes every entry in the markers directory whose name is not "<markerId>.dat" for
        // some row. listFiles returns null when the directory does not exist, and nothing is
        // deleted then.
        if (deleteFilesNotInSqlite) {
            File dataBaseDirectory=new File(dataBasePath);
            File listFile[] = dataBaseDirectory.listFiles();
            if (listFile != null) {
                for (int i = 0; i < listFile.length; i++) {
                    if (!markerFileNameList.contains(listFile[i].getName())) {
                        listFile[i].delete();
                    }

                }
            }
        }
        // Rows are dropped only when publishedTo is set and is earlier than the cutoff. The
        // comparison is between stored strings, so publishedTo must be written with
        // Convert.DateToJSONString in the same format as the cutoff. Geolocalized markers lose
        // their file or native copy above, but their rows stay here unless their end date has
        // passed.
        db.execSQL("delete from "+MARKER_TABLENAME+
                " where publishedTo < '"+
                Convert.DateToJSONString(dateTime.getTime())+"' and "+
                "publishedTo is not null", new String[]{});
        cursor.close();
    }

    /**
     * Gets the markers of cloud databases and the geolocalized ones, with their sync data, from the local storage.
     *
     * @return The markers' sync data of type <MarkerSyncRequestData>, by marker id.
     */
    public HashMap<String, MarkerSyncRequestData> getMarkersSyncRequestData() {
        HashMap<String, MarkerSyncRequestData> markersData = new HashMap<>();

        SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        // Only markers of cloud databases are reported, plus geolocalized markers from any
        // database. lastAccessDate is parsed without a null check, so every row is expected to
        // carry one, as all save methods set it.
        String rawQuery = "SELECT markerId, updateDate, lastAccessDate, isGeolocalized from " + MARKER_TABLENAME + " WHERE markerDatabaseId IN (SELECT id FROM " + MARKERDATABASE_TABLENAME + " WHERE cloud=1) OR isGeolocalized>0";
        Cursor cursor = db.rawQuery(rawQuery, new String[]{});
        boolean result = cursor.getCount() > 0;
        if (result) {
            int markerIdIndex = cursor.getColumnIndex("markerId");
            int updateDateIndex = cursor.getColumnIndex("updateDate");
            int lastAccessDateIndex = cursor.getColumnIndex("lastAccessDate");
            int isGeolocalizedIndex = cursor.getColumnIndex("isGeolocalized");
            while (cursor.moveToNext()) {
                String markerId = cursor.getString(markerIdIndex);
                Date updateDate = Convert.JSONDateToJavaDate(cursor.getString(updateDateIndex));
                Date lastAccessDate = Convert.JSONDateToJavaDate(cursor.getString(lastAccessDateIndex));
                boolean isGeolocalized = cursor.getInt(isGeolocalizedIndex) > 0;
                MarkerSyncRequestData item = new MarkerSyncRequestData(updateDate, lastAccessDate, isGeolocalized);
                // The map is keyed by marker id; a repeated id keeps the last row read.
                markersData.put(markerId, item);
            }
        }
        cursor.close();
        return markersData;
    }

    /**
     * Gets a list of markers from the local storage.
     *
     * @return The list of markers.
     */
    public List<String> getLocalMarkers() {
        List<String> result = new ArrayList<>();
        SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        String rawQuery="SELECT markerId from " + LocalRecognitionService.MARKER_TABLENAME;
        Cursor cursor = db.rawQuery(rawQuery, new String[]{});
        boolean hasrows = cursor.getCount() > 0;
        if (hasrows) {
            int markerIdIndex = cursor.getColumnIndex("markerId");
            while (cursor.moveToNext()) {
                String markerId = cursor.getString(markerIdIndex);
                result.add(markerId);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the number of markers from the local storage.
     *
     * @return The number of markers.
     */
    public int getLocalMarkersCount() {
        SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        // The first argument requests DISTINCT, so this counts distinct marker ids rather than
        // rows.
        Cursor cursor = db.query(true, MARKER_TABLENAME, new String[]{ "markerId" }, null, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Delete a certain number of markers from the local storage depending on the last access date.
     *
     * @param markerToDeleteCount The number of markers to delete.
     * @param markerToSaveId The marker to avoid to delete by specifying its id.
     * @param isRecognitionRunning Specify if the recognition manager is running, to remove markers from memory also.
     * @param context The context of your activity.
     */
    public void deleteOldestMarkers(int markerToDeleteCount, String markerToSaveId, boolean isRecognitionRunning, Context context) {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        // Selects the least recently accessed markers of cloud databases, never markerToSaveId;
        // markers of non-cloud databases are never picked. For example, a count of 2 with 5
        // candidates removes the 2 with the oldest lastAccessDate. A count of 0 selects nothing,
        // and SQLite treats a negative LIMIT as no limit.
        String rawQuery ="SELECT markerId FROM "+LocalRecognitionService.MARKER_TABLENAME+" WHERE markerId<>'" + escapeSql(markerToSaveId) +"' AND markerDatabaseId IN (SELECT id FROM "+MARKERDATABASE_TABLENAME+" WHERE cloud=1) ORDER BY lastAccessDate ASC LIMIT "+markerToDeleteCount;
        Cursor cursor = db.rawQuery(rawQuery, null);
        while (cursor.moveToNext()){
            String markerId = cursor.getString(0);
            String query = "DELETE FROM " + MARKER_TABLENAME + " WHERE markerId='" + escapeSql(markerId) + "'";
            db.execSQL(query);
            if (isRecognitionRunning){
                ARNativeWrapper.DeleteLocalMarker(markerId);
            } else {
                // File.delete just returns false for a missing file, so no exists check is needed
                // here.
                File markerFile = new File(RecognitionManager.getAppDataPath(context) + "markers/" + markerId + ".dat");
                markerFile.delete();
            }
        }
        cursor.close();
    }

    //DEEP

    /**
     * Returns a stored recognition model.
     *
     * @param modelId The id of the model to retrieve.
     * @return The recognition model with the specified id, or null if not found.
     */
    public DeepModel getDeepModel (int modelId) {
        // The int id is compared as a quoted literal here, while getDiscoverModelInt compares its
        // id unquoted.
        String sql = "select * from "+DEEPMODELS_TABLENAME+" where id='"+ modelId +"'";

        SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        boolean result = cursor.getCount() > 0;
        DeepModel toReturn = null;
        if (result) {
            int idIndex = cursor.getColumnIndex("id");
            int codeIndex = cursor.getColumnIndex("code");
            int local_hashIndex = cursor.getColumnIndex("localHash");
            int server_hashIndex = cursor.getColumnIndex("serverHash");
            int updateDateIndex = cursor.getColumnIndex("updateDate");
            int downloadDateIndex = cursor.getColumnIndex("downloadDate");
            int urlIndex = cursor.getColumnIndex("url");
            int quantizedIndex = cursor.getColumnIndex("quantized");
            int heightIndex = cursor.getColumnIndex("height");
            int widthIndex = cursor.getColumnIndex("width");
            int channelIndex = cursor.getColumnIndex("channel");
            int batchIndex = cursor.getColumnIndex("batch");
            int listClassIndex = cursor.getColumnIndex("listClass");
            while (cursor.moveToNext()) {
                toReturn = new DeepModel(
                        cursor.getInt(idIndex),
                        cursor.getString(codeIndex),
                        cursor.getString(local_hashIndex),
                        cursor.getString(server_hashIndex),
                        cursor.getString(updateDateIndex) != null ? Convert.JSONDateToJavaDate(cursor.getString(updateDateIndex)) : null,
                        cursor.getString(downloadDateIndex) != null ? Convert.JSONDateToJavaDate(cursor.getString(downloadDateIndex)) : null,
                        cursor.getString(urlIndex),
                        cursor.getInt(quantizedIndex) > 0,
                        cursor.getInt(heightIndex),
                        cursor.getInt(widthIndex),
                        cursor.getInt(channelIndex),
                        cursor.getInt(batchIndex),
                        cursor.getString(listClassIndex));
            }
        }
        cursor.close();
        return toReturn;
    }

    /**
     * Returns a stored recognition model.
     *
     * @param modelCode The code of the model to retrieve.
     * @return The recognition model with the specified code, or null if not found.
     */
    public DeepModel getDeepModel (String modelCode) {
        // This uses the same column mapping as the id overload; keep the two in sync.
        String sql = "select * from "+DEEPMODELS_TABLENAME+" where code='"+ escapeSql(modelCode) +"'";

        SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        boolean result = cursor.getCount() > 0;
        DeepModel toReturn = null;
        if (result) {
            int idIndex = cursor.getColumnIndex("id");
            int codeIndex = cursor.getColumnIndex("code");
            int local_hashIndex = cursor.getColumnIndex("localHash");
            int server_hashIndex = cursor.getColumnIndex("serverHash");
            int updateDateIndex = cursor.getColumnIndex("updateDate");
            int downloadDateIndex = cursor.getColumnIndex("downloadDate");
            int urlIndex = cursor.getColumnIndex("url");
            int quantizedIndex = cursor.getColumnIndex("quantized");
            int heightIndex = cursor.getColumnIndex("height");
            int widthIndex = cursor.getColumnIndex("width");
            int channelIndex = cursor.getColumnIndex("channel");
            int batchIndex = cursor.getColumnIndex("batch");
            int listClassIndex = cursor.getColumnIndex("listClass");
            while (cursor.moveToNext()) {
                toReturn = new DeepModel(
                        cursor.getInt(idIndex),
                        cursor.getString(codeIndex),
                        cursor.getString(local_hashIndex),
                        cursor.getString(server_hashIndex),
                        cursor.getString(updateDateIndex) != null ? Convert.JSONDateToJavaDate(cursor.getString(updateDateIndex)) : null,
                        cursor.getString(downloadDateIndex) != null ? Convert.JSONDateToJavaDate(cursor.getString(downloadDateIndex)) : null,
                        cursor.getString(urlIndex),
                        cursor.getInt(quantizedIndex) > 0,
                        cursor.getInt(heightIndex),
                        cursor.getInt(widthIndex),
                        cursor.getInt(channelIndex),
                        cursor.getInt(batchIndex),
                        cursor.getString(listClassIndex));
            }
        }
        cursor.close();
        return toReturn;
    }

    /**
     * Stores a recognition model.
     *
     * @param deepModel The recognition model to store.
     * @param allowReplace Replace the recognition model if already present.
     */
    public void saveDeepModel(DeepModel deepModel, boolean allowReplace) {
        if (deepModel == null)
            return;

        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, DEEPMODELS_TABLENAME);

        final int id = insertHelper.getColumnIndex("id");
        final int code = insertHelper.getColumnIndex("code");
        final int localHash = insertHelper.getColumnIndex("localHash");
        final int serverHash = insertHelper.getColumnIndex("serverHash");
        final int updateDate = insertHelper.getColumnIndex("updateDate");
        final int downloadDate = insertHelper.getColumnIndex("downloadDate");
        final int url = insertHelper.getColumnIndex("url");
        final int quantized = insertHelper.getColumnIndex("quantized");
        final int height = insertHelper.getColumnIndex("height");
        final int width = insertHelper.getColumnIndex("width");
        final int channel = insertHelper.getColumnIndex("channel");
        final int batch = insertHelper.getColumnIndex("batch");
        final int listClass = insertHelper.getColumnIndex("listClass");

        try {
            db.setLockingEnabled(false);

            //metto in append il contenuto aggiornato
            if (!allowReplace) {
                insertHelper.prepareForInsert();
            } else {
                insertHelper.prepareForReplace();
            }

            insertHelper.bind(id, deepModel.getId());
            insertHelper.bind(code, deepModel.getCode());
            insertHelper.bind(localHash, deepModel.getLocalHash());
            insertHelper.bind(serverHash, deepModel.getServerHash());
            insertHelper.bind(updateDate, Convert.DateToJSONString(deepModel.getUpdateDate()));
            insertHelper.bind(downloadDate, Convert.DateToJSONString(deepModel.getDownloadDate()));
            insertHelper.bind(url, deepModel.getUrl());
            // Stored from getQuantized and read back as true for any value above 0.
            insertHelper.bind(quantized, deepModel.getQuantized());
            insertHelper.bind(height, deepModel.getHeight());
            insertHelper.bind(width, deepModel.getWidth());
            insertHelper.bind(channel, deepModel.getChannel());
            insertHelper.bind(batch, deepModel.getBatch());
            // The class list is stored as a single string and read back unchanged by getDeepModel.
            insertHelper.bind(listClass, deepModel.getListClassAsString());

            // non specifico nemmeno il binding per i null
            insertHelper.execute();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // rilascio l'insert helper
            insertHelper.close();
            db.setLockingEnabled(true);
        }
    }

    /**
     * Removes a stored recognition model.
     *
     * @param context The context of your activity.
     * @param modelCode The recognition Model's code.
     */
    public void deleteModel(Context context, String modelCode) {
        this.deleteModels(context, new String[]{modelCode});
    }

    /**
     * Removes a list of recognition's models from the local storage.
     * @param context The context of your activity.
     * @param modelsCodes The codes of the recognition's models to delete.
     */
    public void deleteModels(Context context, String[] modelsCodes) {
        if (modelsCodes == null || modelsCodes.length == 0) return;

        String modelsCodesAsString = "";
        for ( String modelCode : modelsCodes) {
            modelsCodesAsString = modelsCodesAsString + "'"+escapeSql(modelCode)+"',";
        }
        modelsCodesAsString = modelsCodesAsString.substring(0, modelsCodesAsString.length()-1);

        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        // Models are matched by code, and each one's file is named <code>.tflite under
        // deepModels/.
        db.delete(DEEPMODELS_TABLENAME, "code IN (" + modelsCodesAsString + ")", null);

        String appDataPath = RecognitionManager.getAppDataPath(context);
        String modelFolder = appDataPath + "deepModels/";
        for (String modelCode : modelsCodes) {
            File file = new File(modelFolder + modelCode + ".tflite");
            if (file.exists())
                file.delete();
        }
    }

    //DISCOVER

    /**
     * Returns a stored discover model.
     *
     * @param id The id of the model to retrieve.
     * @return The discover model with the specified id, or null if not found.
     */
    public DiscoverModel getDiscoverModelInt(int id) {
        // The int is concatenated unquoted, so no escaping is involved.
        String raw_query = "select * from "+DISCOVERMODELS_TABLENAME+" where id ="+id;

        SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(raw_query, null);
        boolean result = cursor.getCount() > 0;
        DiscoverModel model = null;
        if (result) {
            int idIndex = cursor.getColumnIndex("id");
            int uniqueIdIndex = cursor.getColumnIndex("uniqueId");
            int contentIdIndex = cursor.getColumnIndex("contentId");
            int localHashIndex = cursor.getColumnIndex("localHash");
            int serverHashIndex = cursor.getColumnIndex("serverHash");
            int syncedIndex = cursor.getColumnIndex("synced");
            int statusIndex = cursor.getColumnIndex("status");
            int errMsgIndex = cursor.getColumnIndex("errMsg");
            int contentDataIndex = cursor.getColumnIndex("contentData");
            while (cursor.moveToNext()) {
                model = new DiscoverModel(
                        cursor.getInt(idIndex),
                        cursor.getString(uniqueIdIndex),
                        cursor.getInt(contentIdIndex),
                        cursor.getString(localHashIndex),
                        cursor.getString(serverHashIndex),
                        cursor.getInt(syncedIndex) == 1,
                        cursor.getInt(statusIndex),
                        cursor.getString(errMsgIndex),
                        cursor.getString(contentDataIndex));
            }
        }
        cursor.close();

        if (model != null) {
            // The keypoint table's id column holds the owning model's id, as bound in
            // saveDiscoverMarkerKeyPoint.
            raw_query = "select * from "+DISCOVERMARKERKEYPOINTS_TABLENAME+" where id="+model.getId();

            cursor = db.rawQuery(raw_query, null);
            result = cursor.getCount() > 0;
            if (result) {
                int keyPointIdIndex = cursor.getColumnIndex("keyPointId");
                int markerIdIndex = cursor.getColumnIndex("markerId");
                while (cursor.moveToNext()) {
                    // Each row maps one keypoint id to the marker id linked to it.
                    model.addMarkerToKeypoint(cursor.getInt(keyPointIdIndex), cursor.getString(markerIdIndex));
                }
            }
            cursor.close();
        }
        return model;
    }

    /**
     * Returns a stored discover model.
     *
     * @param unique_id The unique_id of the model to retrieve.
     * @return The discover model with the specified unique_id, or null if not found.
     */
    public DiscoverModel getDiscoverModel(String unique_id) {
        String sql = "select * from "+DISCOVERMODELS_TABLENAME+" where uniqueId='"+ escapeSql(unique_id) +"'";

        SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        boolean result = cursor.getCount() > 0;
        DiscoverModel model = null;
        if (result) {
            int idIndex = cursor.getColumnIndex("id");
            int unique_idIndex = cursor.getColumnIndex("uniqueId");
            int contentIdIndex = cursor.getColumnIndex("contentId");
            int localHashIndex = cursor.getColumnIndex("localHash");
            int serverHashIndex = cursor.getColumnIndex("serverHash");
            int syncedIndex = cursor.getColumnIndex("synced");
            int statusIndex = cursor.getColumnIndex("status");
            int errMsgIndex = cursor.getColumnIndex("errMsg");
            int contentDataIndex = cursor.getColumnIndex("contentData");
            while (cursor.moveToNext()) {
                model = new DiscoverModel(
                        cursor.getInt(idIndex),
                        cursor.getString(unique_idIndex),
                        cursor.getInt(contentIdIndex),
                        cursor.getString(localHashIndex),
                        cursor.getString(serverHashIndex),
                        cursor.getInt(syncedIndex) == 1,
                        cursor.getInt(statusIndex),
                        cursor.getString(errMsgIndex),
                        cursor.getString(contentDataIndex));
            }
        }
        cursor.close();

        if (model != null) {
            String raw_query = "select * from "+DISCOVERMARKERKEYPOINTS_TABLENAME+" where id="+model.getId();

            cursor = db.rawQuery(raw_query, null);
            result = cursor.getCount() > 0;
            if (result) {
                int keyPointIdIndex = cursor.getColumnIndex("keyPointId");
                int markerIdIndex = cursor.getColumnIndex("markerId");
                while (cursor.moveToNext()) {
                    model.addMarkerToKeypoint(cursor.getInt(keyPointIdIndex), cursor.getString(markerIdIndex));
                }
            }
            cursor.close();
        }
        return model;
    }

    /**
     * Adds a stored DiscoverModel keypoint.
     *
     * @param model_id stored discover model id.
     * @param keypoint_id keypoint id.
     * @param marker_id marker id linked to the keypoint.
     * @param allowReplace Replace the stored discover model keypoint if already present.
     */
    private void saveDiscoverMarkerKeyPoint(int model_id, int keypoint_id, String marker_id,
                                              boolean allowReplace) {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, DISCOVERMARKERKEYPOINTS_TABLENAME);

        final int id = insertHelper.getColumnIndex("id");
        final int keyPointId = insertHelper.getColumnIndex("keyPointId");
        final int markerId = insertHelper.getColumnIndex("markerId");
        try {
            db.setLockingEnabled(false);

            //metto in append il contenuto aggiornato
            if (!allowReplace) {
                insertHelper.prepareForInsert();
            } else {
                insertHelper.prepareForReplace();
            }

            // Each row links a model id and a keypoint id to one marker id. Reads filter on the
            // model id alone.
            insertHelper.bind(id, model_id);
            insertHelper.bind(keyPointId, keypoint_id);
            insertHelper.bind(markerId, marker_id);
            insertHelper.execute();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // rilascio l'insert helper
            insertHelper.close();
            db.setLockingEnabled(true);
        }
    }

    /**
     * Stores a DiscoverModel together with its marker keypoints.
     *
     * @param model The DiscoverModel to store.
     * @param allowReplace Replace the stored discover model if already present.
     */
    public void saveDiscoverModel(DiscoverModel model, boolean allowReplace) {
        if (model == null)
            return;

        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, DISCOVERMODELS_TABLENAME);

        final int id = insertHelper.getColumnIndex("id");
        final int unique_id = insertHelper.getColumnIndex("uniqueId");
        final int contentId = insertHelper.getColumnIndex("contentId");
        final int localHash = insertHelper.getColumnIndex("localHash");
        final int serverHash = insertHelper.getColumnIndex("serverHash");
        final int synced = insertHelper.getColumnIndex("synced");
        final int status = insertHelper.getColumnIndex("status");
        final int errMsg = insertHelper.getColumnIndex("errMsg");
        final int contentData = insertHelper.getColumnIndex("contentData");
        try {
            db.setLockingEnabled(false);

            //metto in append il contenuto aggiornato
            if (!allowReplace) {
                insertHelper.prepareForInsert();
            } else {
                insertHelper.prepareForReplace();
            }

            insertHelper.bind(id, model.getId());
            insertHelper.bind(unique_id, model.getUniqueId());
            insertHelper.bind(contentId, model.getContentId());
            insertHelper.bind(localHash, model.getLocalHash());
            insertHelper.bind(serverHash, model.getServerHash());
            // Stored from getSyncedAsInt. The readers treat only 1 as true, unlike the > 0 used
            // for the other flags.
            insertHelper.bind(synced, model.getSyncedAsInt());
            insertHelper.bind(status, model.getStatus());
            insertHelper.bind(errMsg, model.getErrMsg());
            insertHelper.bind(contentData, model.getContentData());

            // non specifico nemmeno il binding per i null
            insertHelper.execute();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // rilascio l'insert helper
            insertHelper.close();
            db.setLockingEnabled(true);
        }

        // Keypoints are written after the model, each with replace and in its own insert, even if
        // the model insert above failed. Keys missing from the map keep their old rows until
        // deleteDiscoverModel clears them.
        for (Map.Entry<Integer, String> entry : model.getMarkerKeyPoints().entrySet()) {
            saveDiscoverMarkerKeyPoint(model.getId(), entry.getKey(), entry.getValue(), true);
        }
    }

    /**
     * Removes a stored DiscoverModel.
     *
     * @param context The context of your activity.
     * @param id The DiscoverModel's id.
     * @param unique_id The DiscoverModel's unique_id.
     */
    public void deleteDiscoverModel(Context context, int id, String unique_id) {
        // Model rows and .dr files are removed first, then the keypoint rows stored under the same
        // id.
        this.deleteDiscoverModels(context, new int[]{id}, new String[]{unique_id});
        this.deleteDiscoverMarkerKeyPoint(context, new int[]{id});
    }

    /**
     * Removes a list of DiscoverModels from the local storage.
     * @param context The context of your activity.
     * @param Ids The ids of the DiscoverModels to delete.
     * @param uniqueIds The unique ids of the DiscoverModels to delete.
     */
    private void deleteDiscoverModels(Context context, int[] Ids, String[] uniqueIds) {
        if (Ids == null || Ids.length == 0) return;

        String modelstoDelete = "";
        for ( int id : Ids) {
            // The ids are ints and need no quoting, e.g. {3, 7} gives 3,7.
            modelstoDelete = modelstoDelete + id +",";
        }
        modelstoDelete = modelstoDelete.substring(0, modelstoDelete.length()-1);

        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        db.delete(DISCOVERMODELS_TABLENAME, "id IN (" + modelstoDelete + ")", null);

        String appDataPath = RecognitionManager.getAppDataPath(context);
        String modelFolder = appDataPath + "markers3d/";
        // A file is removed for every unique id passed, whether or not its id matched a row.
        for (String uniqueId : uniqueIds) {
            File file = new File(modelFolder + uniqueId + ".dr");
            if (file.exists())
                file.delete();
        }
    }

    /**
     * Removes the stored keypoints of some DiscoverModels from the local storage.
     * @param context The context of your activity.
     * @param Ids The ids of the DiscoverModels whose keypoints are deleted.
     */
    private void deleteDiscoverMarkerKeyPoint(Context context, int[] Ids) {
        // Null or empty input does nothing, which keeps the trim below valid.
        if (Ids == null || Ids.length == 0) return;

        String modelstoDelete = "";
        for ( int id : Ids) {
            modelstoDelete = modelstoDelete + id +",";
        }
        modelstoDelete = modelstoDelete.substring(0, modelstoDelete.length()-1);

        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        db.delete(DISCOVERMARKERKEYPOINTS_TABLENAME, "id IN (" + modelstoDelete + ")", null);
    }



    /**
     * Gets a list of Discover Models from the local storage.
     *
     * @return The list of discover model ids.
     */
    public List<Integer> getLocalDiscoverModels() {
        List<Integer> result = new ArrayList<>();
        SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from "+DISCOVERMODELS_TABLENAME, null);
        boolean hasrows = cursor.getCount() > 0;
        if (hasrows) {
            int idIndex = cursor.getColumnIndex("id");
            while (cursor.moveToNext()) {
                // Only ids are returned; getDiscoverModelInt loads a full model with its
                // keypoints.
                result.add(new Integer(cursor.getInt(idIndex)));
            }
        }
        cursor.close();
        return result;
    }
}
