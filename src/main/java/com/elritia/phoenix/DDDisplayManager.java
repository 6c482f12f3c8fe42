/*
 * Keeps track of which display the activity is on and that display's refresh rate, and asks the
 * system to run the SurfaceView under the given FrameLayout at a chosen frame rate. The
 * constructor registers this object as a DisplayManager listener and then reads the display id and
 * the rate, onResume rereads both, and destroy unregisters. Display add and remove callbacks
 * refresh only the id, while a change on the activity's own display updates the stored rate. The
 * id is always refreshed before the rate because the rate lookup reads mActivityDisplayId.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class DDDisplayManager implements DisplayManager.DisplayListener {
    private final Activity mActivity;
    private final FrameLayout mFrameLayout;
    private final DisplayManager mDisplayManager;

    /**
     * Used both to filter onDisplayChanged callbacks and to look up the refresh rate; falls back
     * to Display.DEFAULT_DISPLAY when the activity reports no display.
     */
    private int mActivityDisplayId;
    /**
     * True only between a successful registration and destroy, so that destroy does not unregister
     * a listener that was never added or was already removed.
     */
    private boolean mListenerRegistered;
    /**
     * Refresh rate in Hz as reported by the display, without rounding; set to -1 when no
     * DisplayManager was obtained.
     */
    private float mCurrentRefreshRate;

    public DDDisplayManager(Activity activity, FrameLayout frameLayout) {
        mActivity = activity;
        mFrameLayout = frameLayout;

        // register the display listener
        mDisplayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        if( mDisplayManager != null ) {
            // A null handler makes the callbacks arrive on the looper of the thread that runs this
            // constructor.
            mDisplayManager.registerDisplayListener(this, null /*handler*/);
            mListenerRegistered = true;
        }
        else {
            mListenerRegistered = false;
        }
        // refresh the activity display id and its refresh rate
        refreshActivityDisplayId();
        // Must follow refreshActivityDisplayId, since the rate is read from the display whose id
        // that call stored.
        refreshRefreshRate();
    }

    /**
     * Clears the flag after unregistering, so calling destroy twice does nothing the second time.
     */
    public void destroy() {
        if( mListenerRegistered && mDisplayManager != null ) {
            mDisplayManager.unregisterDisplayListener(this);
            mListenerRegistered = false;
        }
    }

    /**
     * Rereads the id and then the rate so both describe the display the activity is on when it
     * resumes.
     */
    public void onResume() {
        // refresh the activity display id and its refresh rate
        refreshActivityDisplayId();
        refreshRefreshRate();
    }

    /**
     * Returns one rounded rate per supported mode, so modes that differ only in resolution give
     * repeated values; returns null when there is no display, the mode array is empty, or any
     * exception is thrown.
     */
    private int[] getSupportedRefreshRates(){
        try {
            // Get the current display the window is being shown on.
            Display display = mActivity.getDisplay();

            if( display != null ) {
                // log display modes
                Log.e("Phoenix displaymanager", "Info: Supported Modes...");
                Display.Mode[] modes = display.getSupportedModes();
                if (modes != null && modes.length > 0) {
                    int[] supportedRefreshRates = new int[modes.length];
                    int idx = 0;
                    for (Display.Mode mode : modes) {
                        // Rounds to the nearest whole Hz, for example 59.94 + 0.5 = 60.44, whose
                        // floor is 60.
                        int refreshRate = (int) Math.floor(mode.getRefreshRate() + 0.5);
                        // add the refresh rate
                        supportedRefreshRates[idx++] = refreshRate;

                        Log.e("Phoenix displaymanager", mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight() + " at " + mode.getRefreshRate() + "Hz");
                    }

                    return supportedRefreshRates;
                }
            }
        } catch (Exception e) {
            Log.e("Phoenix displaymanager", "Exception: Occurred while trying to get supported refresh rates.");
            Log.e("Phoenix displaymanager", Log.getStackTraceString(e));
        }
        return null;
    }

  /**
   * Any exception from the lookup or the Surface call is logged and not rethrown, and nothing is
   * set when no SurfaceView is found.
   */
  public void setDisplayRefreshRate(int frameRate) {
    try {
        // get the surface view and set the frame rate on it
        SurfaceView surfaceView = getSurfaceView();
        if( surfaceView != null ) {
            Surface surface = surfaceView.getHolder().getSurface();
            // logs the supported display modes; the result is not used
            getSupportedRefreshRates();
            // The overload that takes a change strategy exists only from Android S, so older
            // versions use the two-argument form with its default strategy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT,
                        Surface.CHANGE_FRAME_RATE_ALWAYS);
            } else {
                surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
            }
            Log.e("Phoenix displaymanager", "Info: Successfully set surface framerate.");
        }
      }
      catch( Exception e ) {
        Log.e("Phoenix displaymanager", "Exception: Occurred while trying to set framerate.");
        Log.e("Phoenix displaymanager", Log.getStackTraceString(e));
      }
    }

  /**
   * Passing 0 as the rate withdraws the frame rate that setDisplayRefreshRate requested earlier,
   * and any exception is logged here rather than thrown.
   */
  public void clearDisplayRefreshRate() {
    try {
      // get the surface view and clear the frame rate on it
      SurfaceView surfaceView = getSurfaceView();
      Surface surface = surfaceView.getHolder().getSurface();
      // Clear the frame rate by passing in "0"
      surface.setFrameRate(0, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
      Log.e("Phoenix displaymanager", "Info: Successfully cleared the surface framerate.");
    }
    catch( Exception e ) {
      Log.e("Phoenix displaymanager", "Exception: Occurred while trying to clear framerate.");
      Log.e("Phoenix displaymanager", Log.getStackTraceString(e));
    }
  }

  @Override
    public void onDisplayAdded(int displayId) {
      Log.e("Phoenix displaymanager", "Info: Display added");

      // refresh the activity display id in case it has changed
      refreshActivityDisplayId();
    }

    @Override
    public void onDisplayRemoved(int displayId) {
      Log.e("Phoenix displaymanager", "Info: Display removed");

        // refresh the activity display id in case it has changed
        refreshActivityDisplayId();
    }

    @Override
    public void onDisplayChanged(int displayId) {
        // If the display that changed is the same as the one the activity is on
        // then refresh the rate.
        if( displayId == mActivityDisplayId ) {
            // The rate is read fresh from DisplayManager for this display id rather than reusing
            // the value stored earlier.
            mCurrentRefreshRate = mDisplayManager.getDisplay(displayId).getRefreshRate();
            Log.e("Phoenix displaymanager", "Info: Activity display changed refresh rate to " + mCurrentRefreshRate);
        }
        else {
            Log.e("Phoenix displaymanager", "Info: Non-Activity display changed");
        }
    }

    /**
     * Checks only the first child of the frame layout and, if that child is a ViewGroup, only that
     * group's first child, so the search goes at most two levels deep.
     */
    private SurfaceView getSurfaceView() {
      // find the surface view as a child or grandchild of the frame layout
      View childView = mFrameLayout.getChildAt(0);
      if (childView instanceof SurfaceView) {
        Log.e("Phoenix displaymanager", "Info: Found SurfaceView as child of frame layout.");
        return (SurfaceView)childView;
      } else if (childView instanceof ViewGroup) {
        ViewGroup viewGroup = (ViewGroup) childView;
        View grandChildView = viewGroup.getChildAt(0);
        if (grandChildView instanceof SurfaceView) {
          Log.e("Phoenix displaymanager", "Info: Found SurfaceView as grandchild of frame layout.");
          return (SurfaceView)grandChildView;
        }
      }
      Log.e("Phoenix displaymanager", "Error: Failed to find SurfaceView.");
      return null;
    }

  /**
   * Returns true when the real display id was read and false when the default id was assumed.
   */
  private boolean refreshActivityDisplayId() {
        Display display = mActivity.getDisplay();
        if( display != null ) {
            mActivityDisplayId = display.getDisplayId();
            Log.e("Phoenix displaymanager", "Info: Successfully got activity display Id of " + mActivityDisplayId);
            return true;
        }
        else {
            // assume default
            mActivityDisplayId = Display.DEFAULT_DISPLAY;
            Log.e("Phoenix displaymanager", "Info: Could not get activity display, assuming default display Id");
            return false;
        }
    }

    private boolean refreshRefreshRate() {
        if( mDisplayManager != null ) {
            mCurrentRefreshRate = mDisplayManager.getDisplay(mActivityDisplayId).getRefreshRate();
            Log.e("Phoenix displaymanager", "Info: Successfully got activity display refresh rate of " + mCurrentRefreshRate);
            return true;
        }
        else {
            // -1 marks the rate as unknown, since no real display reports a negative rate.
            mCurrentRefreshRate = -1;
            Log.e("Phoenix displaymanager", "Info: Could not get the refresh rate of the activity display");
            return false;
        }
    }
}
