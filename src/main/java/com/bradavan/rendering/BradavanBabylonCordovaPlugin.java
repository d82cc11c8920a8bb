/*
 * Cordova plugin that opens PlaygroundActivity. For the action "startBabylon" it reads twelve
 * positional arguments and copies each into an intent extra. execute returns true for any action,
 * even when nothing is started.
 */
package com.bradavan.rendering;

import android.content.Intent;

import com.android.teldalin.playground.PlaygroundActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class BradavanBabylonCordovaPlugin extends CordovaPlugin {
    private CallbackContext _callbackContext;

    private static final String START_BABYLON_ACTIVITY = "startBabylon";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The callback context is stored, but the code shown here never uses it to report a
        // result.
        this._callbackContext = callbackContext;
        // With an empty array, no argument is read and no activity starts. Any non-empty array is
        // read up to index 11, whatever the action is.
        if (args.length() > 0) {
            String apiUrl = args.getString(0);
            String sceneContentId = args.getString(1);
            // Index 2 is read as a long and index 6 as an int; the other arguments are strings.
            long loadingTime = args.getLong(2);
            String loadingText = args.getString(3);
            String sceneLoadErrorMessage = args.getString(4);
            String mediaLoadErrorMessage = args.getString(5);
            int lockRotationType = args.getInt(6);
            String loadingScreenBackgroundColor = args.getString(7);
            String loadingBarColor = args.getString(8);
            String emptyLoadingBarColor = args.getString(9);
            String screenshotDir = args.getString(10);
            String screenshotName = args.getString(11);

            // Unknown actions are ignored after their arguments have been parsed.
            switch (action) {
                case START_BABYLON_ACTIVITY:
                    startPlaygroundActivity(apiUrl, sceneContentId, loadingTime, loadingText, sceneLoadErrorMessage,
                            mediaLoadErrorMessage, lockRotationType, loadingScreenBackgroundColor, loadingBarColor,
                            emptyLoadingBarColor, screenshotDir, screenshotName);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private void startPlaygroundActivity(String apiUrl, String sceneContentId, long loadingTime, String loadingText,
                                         String sceneLoadErrorMessage, String mediaLoadErrorMessage, int lockRotationType,
                                         String loadingScreenBackgroundColor, String loadingBarColor, String emptyLoadingBarColor,
                                         String screenshotDir, String screenshotName) {
        // The Cordova host activity serves as the context, so PlaygroundActivity opens on top of
        // it.
        Intent intent = new Intent().setClass(this.cordova.getActivity(), PlaygroundActivity.class);
        // The only renamed value: apiUrl is stored under the extra name "apiDomain".
        intent.putExtra("apiDomain", apiUrl);
        intent.putExtra("sceneContentId", sceneContentId);
        intent.putExtra("loadingTime", loadingTime);
        intent.putExtra("loadingText", loadingText);
        intent.putExtra("sceneLoadErrorMessage", sceneLoadErrorMessage);
        intent.putExtra("mediaLoadErrorMessage", mediaLoadErrorMessage);
        intent.putExtra("lockRotationType", lockRotationType);
        intent.putExtra("loadingScreenBackgroundColor", loadingScreenBackgroundColor);
        intent.putExtra("loadingBarColor", loadingBarColor);
        intent.putExtra("emptyLoadingBarColor", emptyLoadingBarColor);
        intent.putExtra("screenshotDir", screenshotDir);
        intent.putExtra("screenshotName", screenshotName);

        // Started without asking for a result, so nothing comes back to this plugin when the
        // playground closes.
        this.cordova.getActivity().startActivity(intent);
    }
}
