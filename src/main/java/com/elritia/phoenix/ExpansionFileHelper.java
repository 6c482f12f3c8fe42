/*
 * Reports through update's four ACCESS_ codes whether the main expansion (.obb) file for the
 * installed version code is readable, asking for READ_EXTERNAL_STORAGE along the way. Static flags
 * track the request. While the permission is missing, the first update starts an automatic
 * request; after that request is denied, a rationale dialog may appear once before a second
 * request. Results reach the flags only through permissionResult. Until it runs, mRequesting stays
 * true and update keeps returning ACCESS_PERMISSION_REQUESTING.
 */
package com.elritia.phoenix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

public class ExpansionFileHelper
{
    /**
     * Request code passed to requestPermissions.
     */
    public static final int GOOGLE_REQUEST_READ_EXTERNAL_STORAGE = 32496;

    /**
     * Return values of update.
     */
    public static final int ACCESS_PERMITTED_FOUND = 0;
    public static final int ACCESS_PERMITTED_NOT_FOUND = 1;
    public static final int ACCESS_PERMISSION_REQUESTING = 2;
    public static final int ACCESS_NOT_PERMITTED = 3;

    /**
     * True from the moment a request or rationale dialog starts until permissionResult runs.
     */
    private static boolean mRequesting = false;
    /**
     * Set when the automatic first request is denied; it blocks further automatic requests.
     */
    private static boolean mInitialRequested = false;
    /**
     * Marks that the pending request is the automatic one.
     */
    private static boolean mInitialRequest = false;
    /**
     * Set by every result except a denial of the automatic request; once set, it stops the
     * rationale dialog.
     */
    private static boolean mRequested = false;

    /**
     * Trace: first call, no permission: isPermissionGranted starts a request and update returns
     * REQUESTING. After that is denied, no automatic request is made, and update shows the
     * rationale (REQUESTING) if the system allows it, else returns NOT_PERMITTED. After a second
     * denial it returns NOT_PERMITTED.
     */
    public static int update()
    {
        if (getExpansionFileExists())
        {
            return ACCESS_PERMITTED_FOUND;
        }
        else
        {
            // This can start a request as a side effect, so it runs before the mRequesting test.
            if (isPermissionGranted())
            {
                return ACCESS_PERMITTED_NOT_FOUND;
            }

            if (mRequesting)
            {
                return ACCESS_PERMISSION_REQUESTING;
            }

            if (ExpansionFileHelper.shouldShowPermissionRationale())
            {
                mRequesting = true;
                showPermissionRationale();

                return ACCESS_PERMISSION_REQUESTING;
            }
            else
            {
                return ACCESS_NOT_PERMITTED;
            }
        }
    }

    public static void permissionResult(String[] permissions, int[] grantResults)
    {
        mRequesting = false;
        mRequested = true;

        // Only the first result is inspected. A denied automatic request clears mRequested so the
        // rationale can follow. An empty result leaves mInitialRequested false, so the next update
        // asks again automatically.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
        {
            if (mInitialRequest)
            {
                mInitialRequested = true;
                mInitialRequest = false;
                mRequested = false;
            }
        }
    }

    private static boolean getExpansionFileExists(boolean mainFile, int versionCode)
    {
        String path = getExpansionFilePath(mainFile, versionCode);

        if (path == null)
        {
            return false;
        }
        else
        {
            File file = new File(path);

            // Counts as found only if the file both exists and can be read.
            return file.exists() && file.canRead();
        }
    }

    private static boolean getExpansionFileExists()
    {
        Application app = DCCore.getInstance().getApplication();

        PackageManager pm = app.getPackageManager();
        String pName = app.getPackageName();

        int vers = 0;
        try
        {
            PackageInfo pi = pm.getPackageInfo(pName, 0);
            vers = pi.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A failed version lookup is treated as a missing file.
            e.printStackTrace();
            return false;
        }

        // Only the main file is checked.
        return getExpansionFileExists(true, vers);
    }

    private static String getExpansionFilePath(boolean mainFile, int versionCode)
    {
        String dir = getOBBDirectory();

        // Example: main file, version 12, gives the OBB directory followed by
        // main.12.<package>.obb.
        return dir + (mainFile ? "main." : "patch.") + versionCode + "." + getPackageName() + ".obb";
    }

    private static String getPackageName()
    {
        Application app = DCCore.getInstance().getApplication();
        return app.getPackageName();
    }

    private static String getOBBDirectory()
    {
        File sdRoot = Environment.getExternalStorageDirectory();
        // Ends with a separator, so the file name can be appended directly.
        return sdRoot.getAbsolutePath() + File.separator + "Android" + File.separator + "obb" + File.separator + getPackageName() + File.separator;
    }

    private static boolean isPermissionGranted()
    {
        int hasExtStorePerm = ContextCompat.checkSelfPermission(DCCore.getInstance().getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

        // No automatic request is made while one is in progress (Android would cancel it at once)
        // or once the first one has been denied.
        if (hasExtStorePerm != PackageManager.PERMISSION_GRANTED && !mInitialRequested && !mRequesting)
        {
            mRequesting = true;
            mInitialRequest = true;
            requestPermission();
        }

        // Returns the current state; a request started just above is not waited for.
        return hasExtStorePerm == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean shouldShowPermissionRationale()
    {
        // The system's rationale hint is considered only while mRequested is false.
        return !mRequested && ActivityCompat.shouldShowRequestPermissionRationale(DCCore.getInstance().getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static void showPermissionRationale()
    {
        final Activity activity = DCCore.getInstance().getActivity();
        // The dialog is built and shown on the UI thread.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Permission Required");
                builder.setMessage("Storage access is required to access additional data for this app.");
                // Not cancellable, so only OK closes it, and OK issues the request; mRequesting
                // stays true meanwhile.
                builder.setCancelable(false);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        requestPermission();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    private static void requestPermission()
    {
        final Activity activity = DCCore.getInstance().getActivity();

        // The result arrives through the activity's permission callback with this request code.
        ActivityCompat.requestPermissions(
            activity,
            new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
            GOOGLE_REQUEST_READ_EXTERNAL_STORAGE);
    }
}
