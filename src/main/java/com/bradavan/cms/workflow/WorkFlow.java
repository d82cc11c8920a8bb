/*
 * Holds the currently recognised marker's data and decides when the host's modal view is shown or
 * hidden. markerFound parses the marker JSON that comes with a detection and displays its content,
 * keeping the data it already holds while the same CRS id keeps arriving. markerPatternFound
 * downloads data for a new pattern code through the listener and blocks the caller until a helper
 * thread sees the download callback finish. It then shows or hides the modal view and passes the
 * result to the supplied listener. markerLost and onPause set _showAgain, so a later detection of
 * the same pattern re-shows the held content without downloading.
 */
package com.bradavan.cms.workflow;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.bradavan.ar.recognition.data.CloudRecognitionService;
import com.bradavan.cms.models.Content;
import com.bradavan.cms.models.data.$value;
import com.bradavan.cms.models.data.Info;
import com.bradavan.cms.models.data.MarkerData;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.net.IDownloadManagerCallback;

import org.json.JSONObject;

public class WorkFlow implements IWorkFlow {

    private IWorkflowListener _workflowListener;
    /**
     * Data of the current marker: replaced by parsing in markerFound, set to null before each
     * download, and refilled on the download callback's thread.
     */
    private MarkerData _markerData;
    /**
     * Content object last shown by markerPatternFound, compared by reference so the same object is
     * not shown twice.
     */
    private Content _markerContent;
    /**
     * Pattern code whose content markerPatternFound last showed. It changes only when a modal view
     * is actually shown, so a pattern whose download gave no content is fetched again on its next
     * detection.
     */
    private int previousPatternCode = -1;

    /**
     * Id of the content last passed through showMarkerDataContent; a visible modal view is
     * refreshed only when the new content id differs from it.
     */
    private int _modalViewContentId = 0;
    /**
     * Set when the marker is lost or the host pauses; lets markerPatternFound re-show the content
     * of a matching held pattern instead of downloading.
     */
    private boolean _showAgain = false;

    public int getModalViewContentId() {
        return _modalViewContentId;
    }

    public void setModalViewContentId(int modalViewContentId) {
        this._modalViewContentId = modalViewContentId;
    }

    /**
     * The listener must not be null, because onPause, the display paths and markerPatternFound
     * call it without checks.
     */
    public WorkFlow(IWorkflowListener workflowListener) {
        _workflowListener = workflowListener;
    }

    @Override
    public void start() {

    }

    @Override
    public void markerFound(String crsMarkerId, String markerContentData) {


        if(_markerData!=null)
        {
            Log.e("Workflow", "crMarkerId "+crsMarkerId+" _markerData "+ _markerData.getInfo().getCrsId());
        }

        // A different marker id replaces the held data, and the old media action list is emptied
        // first, so anyone still holding that list sees it cleared. Example: held id "A", found
        // "B" gives a reparse; found "A" again runs no branch and ignores the new
        // markerContentData.
        if(_markerData!=null && _markerData.getMediaActions()!=null && (crsMarkerId.compareTo(_markerData.getInfo().getCrsId())!=0)) {
            Log.e("Workflow", "Clear2 crMarkerId "+crsMarkerId+" _markerData id"+ _markerData.getInfo().getCrsId());
            _markerData.getMediaActions().get$values().clear();
            _markerData = parseStrinMarkerData(markerContentData);
        }

        if(_markerData!=null && _markerData.getMediaActions()==null && (crsMarkerId.compareTo(_markerData.getInfo().getCrsId())!=0))
        {
            _markerData = parseStrinMarkerData(markerContentData);
        }

        //first time here so we parse content of found marker
        if(_markerData==null)
        {
            _markerData = parseStrinMarkerData(markerContentData);
        }

        // If parsing produced null, this hides the modal view and button; otherwise the content is
        // shown through showMarkerDataContent.
        displaySkinAndContent();
    }

    @Override
    public void markerLost(String crsMarkerId) {
        // The marker id is ignored; any loss arms the re-show path in markerPatternFound.
        _showAgain = true;
    }

    @Override
    public void internetConnectionStateChange(boolean connectionEstablished) {

    }

    @Override
    public void internetConnectionNeeded() {

    }

    @Override
    public void stop(boolean runOnUIThread) {

    }

    /**
     * Hides whatever is visible and arms the re-show path, so returning to the same pattern shows
     * its content again without a download.
     */
    public void onPause(){
         if(_workflowListener.isModalViewVisible()) {
            _workflowListener.hideModalView();
         }

        if(_workflowListener.isMVButtonVisible()) {
            _workflowListener.hideMVButton();
        }

        _showAgain = true;
        Log.e("BradavanSDK", "Workflow on pause");
    }

    /**
     * Data that has no Info leaves the views unchanged; null data hides both the modal view and
     * its button.
     */
    private void displaySkinAndContent()
    {
        //we got marker data
        if(_markerData!=null)
        {
            Info markerInfo = _markerData.getInfo();

            if(markerInfo!=null)
            {
                showMarkerDataContent(markerInfo.getCrsId());
            }
        }
        else{

            if(_workflowListener.isModalViewVisible())
            {
                _workflowListener.hideModalView();
            }

            if(_workflowListener.isMVButtonVisible())
            {
                _workflowListener.hideMVButton();
            }
        }
    }

    @Override
    public void markerPatternFound(String crsMarkerId, int patternCode, IMarkerDataResponseListener markerDataResponseListener) {

        // Clears the held media actions when the detection names a different marker or pattern
        // code. The held data object itself is kept until the download below replaces it.
        if(_markerData!=null && _markerData.getMediaActions()!=null && _markerData.getPattern()!=null && _markerData.getPattern().getPCode()!=null && (crsMarkerId.compareTo(_markerData.getInfo().getCrsId())!=0 || _markerData.getPattern().getPCode()!=patternCode)) {
            _markerData.getMediaActions().get$values().clear();
            Log.e("Workflow", "Clear1 _markerData pattern "+_markerData.getPattern().getPCode()+" patternCode "+patternCode+ " previousPatternCode "+ previousPatternCode + " crsMarkerId " + crsMarkerId + "_markerData " + _markerData.getInfo().getCrsId());
        }


        // Re-show path after a loss or pause. Example: pattern 7 shown, marker lost, pattern 7
        // found again: the modal view is shown if hidden and nothing is downloaded.
        if(_showAgain && _markerData!=null && _markerData.getPattern()!=null && _markerData.getPattern().getPCode() == patternCode)
        {
            if(!_workflowListener.isModalViewVisible() && _markerData.getContent() !=null )
                _workflowListener.showModalView(_markerData.getContent(), crsMarkerId, patternCode);
            return;
        }

        // Repeated detections of the last shown pattern stop here. Example: previousPatternCode 3
        // and patternCode 3 returns at once; patternCode 4 continues to the download.
        if(patternCode == previousPatternCode)
            return;

        //we found a new pattern so we hide old modal view
        if(_workflowListener.isModalViewVisible())
        {
            _workflowListener.hideModalView();
        }

        // When offline, an error is reported and the held data is left in place, so no download is
        // attempted.
        if(!_workflowListener.isInternetConnectionAvailable()) {
            _workflowListener.onErrorFound("add enum for errors");
            return;
        }

        // Cleared so that a failed or empty download leaves null here rather than the previous
        // marker's data.
        _markerData = null;

        // The constructor starts the helper thread, which asks the listener to download.
        GetMarkerDataThread getMarkerDataThread = new GetMarkerDataThread(crsMarkerId, patternCode);

        try {
            // Blocks the calling thread until the helper thread ends.
            getMarkerDataThread._thread.join();
            if(_markerData!=null) {
                if(_markerData.getContent()==null)
                {
                    if(_workflowListener.isModalViewVisible()) {
                        _workflowListener.hideModalView();
                    }
                }
                else
                {
                    // Content is shown when the view is hidden or the downloaded content is a
                    // different object; previousPatternCode advances only here.
                    if(!_workflowListener.isModalViewVisible() || _markerData.getContent() !=_markerContent) {
                        _markerContent = _markerData.getContent();
                        _workflowListener.showModalView(_markerContent, crsMarkerId, patternCode);
                        previousPatternCode = patternCode;
                    }
                }
            }
            // Called after a failed download too, with null. If the join is interrupted, this call
            // is skipped.
            markerDataResponseListener.onMarkerDataObtained(_markerData);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gson maps the JSON text straight to MarkerData and gives null for a null string. Malformed
     * JSON throws out of this method to markerFound's caller.
     */
    private MarkerData parseStrinMarkerData(String markerContentData) {
        Gson gson = new Gson();
        return gson.fromJson(markerContentData, MarkerData.class);
    }

    /**
     * Only the "data" member is mapped. It goes through text into a Gson tree, then into
     * MarkerData; any exception, including a missing "data" member, gives null.
     */
    private MarkerData parseJsonMarkerData(JSONObject jsonObject, int patternCode) {
        MarkerData markerData = null;
        try {
            JSONObject jo = jsonObject.getJSONObject("data");

            if (jo != null) {
                JsonParser parser = new JsonParser();
                JsonElement jsonElement = parser.parse(jo.toString());
                Gson gson = new Gson();
                markerData = gson.fromJson(jsonElement, MarkerData.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return markerData;
    }

    /**
     * Wraps the asynchronous download. run() polls the flag once per second, so the join can end
     * up to a second after the callback. _markerData is written on the callback's thread before
     * the volatile flag, so it is seen after the join.
     */
    class GetMarkerDataThread implements Runnable, IDownloadManagerCallback {
        Thread _thread;
        String _crsMarkerId;
        int _patternCode;
        volatile boolean complete = false;

        /**
         * Starting the thread in the constructor means creating the object begins the download,
         * and markerPatternFound then joins _thread.
         */
        GetMarkerDataThread(String crsMarkerId, int patternCode) {
            _crsMarkerId = crsMarkerId;
            _patternCode = patternCode;
            _thread = new Thread(this);

            _thread.start(); // Start the thread
        }

        public void run() {

            // The download is requested from the helper thread. The callback can arrive on another
            // thread, so completion is seen only through the complete flag.
            _workflowListener.downloadMarkerData(_crsMarkerId, _patternCode, this);

            // wait until the download callback reports completion
            while (!complete) {
                try {
                    // An interrupt does not end the wait; only complete does.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }

        @Override
        public void onSuccess(DownloadResponseInfo downloadResponseInfo) {

            Log.d("Workflow", "onSuccess " + downloadResponseInfo.getDownloadFileTextContent());

            try {
                // The processed response's data object is cast to JSONObject. A failed cast, a
                // parse failure or a null result throws into the catch below, which leaves
                // _markerData null.
                JSONObject jsonObject = (JSONObject) CloudRecognitionService.processWsApiResponse(downloadResponseInfo).getDataObject();

                if (jsonObject != null) {
                    MarkerData markerData = parseJsonMarkerData(jsonObject, _patternCode);

                    Log.d("Workflow", "onSuccess "+markerData.toString());

                    _markerData = markerData;
                }
            } catch (Exception ex) {
                Log.e("Workflow", "Error downloading arlogo marker data for workflow");
            }

            // Set after the try, so the wait ends whether or not parsing succeeded.
            complete = true;
        }

        @Override
        public void onError(Exception exception) {

            // _markerData is not touched here, so markerPatternFound sees the null it set.
            complete = true;
            Log.e("Workflow", "Error downloading arlogo marker data for workflow "+exception.getMessage());
        }

        @Override
        public void onProgress(int progress) {

            // Progress does not end the wait; only onSuccess or onError do.
        }
    }

    /**
     * _markerData must be non-null here, and 0 is passed as the pattern code. Example: content id
     * 12 visible and new id 15 gives showModalView and records 15; id 12 while visible makes no
     * call.
     */
    @Override
    public void showMarkerDataContent(String crsMarkerId) {
        //SHOW modal view
        if(_markerData.getContent()!=null)
        {
            if(!_workflowListener.isModalViewVisible() || (_markerData.getContent().getId() != (_modalViewContentId))) {
                _workflowListener.showModalView(_markerData.getContent(), crsMarkerId, 0);
            }
            _modalViewContentId = _markerData.getContent().getId();
        }
        else
        {
            if(_workflowListener.isModalViewVisible())
            {
                _workflowListener.hideModalView();
            }

            if(_workflowListener.isMVButtonVisible())
            {
                _workflowListener.hideMVButton();
            }
        }
    }

    /**
     * Linear search by scene element id that returns the first match, or null when no data,
     * actions or match exist.
     */
    public $value getMediaAction(int id)
    {
        if(_markerData!=null && _markerData.getMediaActions()!=null && _markerData.getMediaActions().get$values()!=null)
        for ($value mediaAction : _markerData.getMediaActions().get$values())
        {
            if(mediaAction.getCrsSceneElementId() == id)
                return mediaAction;
        }
        return null;
    }
}
