/*
 * Requests a fixed list of runtime permissions under one request code and checks the result of
 * that request. requestPermissions asks for the whole list at once. When the activity gets its
 * result callback, processPermissionsResult sums the grant results, where granted is 0 and denied
 * is -1. The sum equals PERMISSION_GRANTED only when no entry was denied.
 */
package com.bradavan.cms;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

class ManagePermissions {

    private List<String> _list;
    private int _permissionRequestCode;
    private Activity _activity;

    ManagePermissions(Activity activity, List<String> permissionList, int requestCode) {
        _activity = activity;
        _list = permissionList;
        _permissionRequestCode = requestCode;
    }

    private String deniedPermission() {
        for (String permission : _list) {
            if (ContextCompat.checkSelfPermission(_activity, permission) == PackageManager.PERMISSION_DENIED) return permission;
        }
        return "";
    }

    /**
     * Call this method to Request the Permissions
     */
    public void requestPermissions(){
        // The array is sized to the list, so toArray fills it instead of allocating a new one.
        String[] permission = new String[_list.size()];
        permission = _list.toArray(permission);
        ActivityCompat.requestPermissions(_activity,permission,_permissionRequestCode);
    }

    /**
     * Call this method after getting result of permission from {@link Activity#onRequestPermissionsResult(int, String[], int[])} callback
     * @return true if no permission in the result was denied
     */
    public boolean processPermissionsResult(int requestCode,@NonNull String[] permission,@NonNull int[] grantResults){
        boolean result = false;
        // For example, the results [0, -1, 0] sum to -1, so the method returns false.
        int permissionGranted = 0;
        if(grantResults.length > 0){
            for (int permissionGrantResult : grantResults) {
                permissionGranted += permissionGrantResult;
            }
        }
        if(permissionGranted==PackageManager.PERMISSION_GRANTED){
            result = true;
        }
        return result;
    }

}
