package com.seldevo.middlewaredemo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;

import com.seldevo.handheld.treadreader_handheld.Utils.Constants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Singleton over the native wrapper. Most calls return a sentinel unless both b_init and b_threads
 * are set: -1000 when not initialized and -2000 when threads are not launched for int results, ""
 * for strings, false for booleans.
 */
public class DeviceCommunication {
    private String directory;
    AndroidMwCommWrapper sys;
    Context context;

    public String statusTitleString;

    /**
     * These are static, so they are shared with any other instance. Nothing shown resets them to
     * false.
     */
    static String _battery = "";
    static boolean b_init = false;
    static boolean b_threads = false;

    private static DeviceCommunication _instance = null;
    private OnCommunicationInteractionListener mListener = null;

    public interface OnCommunicationInteractionListener {
       void onCommunicationInteraction(String msg);
    }

    /**
     * Only the first call uses c, and it must be an Activity because InitializeCommunicationClass
     * casts it. Later calls ignore c, so use ChangeContext to switch. The order matters: sys is
     * created before Init uses it, and Init sets b_init, which LaunchThreads requires.
     */
    public static DeviceCommunication get(Context c) {
        if (_instance == null) {
            _instance = new DeviceCommunication(c);

            _instance.InitializeCommunicationClass();
            _instance.Init();
            _instance.LaunchThreads();
        }
        return _instance;
    }

    private DeviceCommunication(Context c) {
        this.ChangeContext(c);
    }

    /**
     * The listener is replaced only when the new context implements the interface. Otherwise the
     * previous listener is kept and keeps receiving messages.
     */
    public void ChangeContext(Context newContext) {
        context = newContext;

        if (context instanceof OnCommunicationInteractionListener) {
            mListener = (OnCommunicationInteractionListener) context;
        }
    }

    /**
     * Stores the last status even when no listener is set, so it can be read later.
     */
    public void callFromCPP2(String statusTitleString) {
        this.statusTitleString = statusTitleString;
        if (mListener != null) {
            mListener.onCommunicationInteraction(statusTitleString);
        }
    }

    // Storage Permissions
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * The request codes 1, 2 and 3 identify which request a permission result belongs to.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final int REQUEST_COARSE_LOCATION = 2;
    private static String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static final int REQUEST_CAMERA = 3;
    private static String[] PERMISSIONS_CAMERA = {
            Manifest.permission.CAMERA
    };


    /**
     * Checks if the app has permission to write to device storage and coarse location
     * If the app does not has permission then the user will be prompted to grant permissions
     */
    public static void VerifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int writeFiles = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int coarseLocation = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (coarseLocation != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }

        if (writeFiles != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Checks if the app has permission to use the camera
     * If the app does not has permission then the user will be prompted to grant permissions
     */
    public static void VerifyCameraPermissions(Activity activity) {
        // Check if we have camera permission
        int readCamera = ActivityCompat.checkSelfPermission(
                activity, Manifest.permission.CAMERA);

        if (readCamera != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_CAMERA,
                    REQUEST_CAMERA
            );
        }
    }

    /**
     * Checks if the app has permission to access the location
     * If the app does not has permission then the user will be prompted to grant permissions
     */
    public static void VerifyLocationPermissions(Activity activity) {
        // Check if we have coarse location permission
        int coarseLocation = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (coarseLocation != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_LOCATION,
                    REQUEST_COARSE_LOCATION
            );
        }


        if (coarseLocation != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_LOCATION,
                    REQUEST_COARSE_LOCATION
            );
        }
    }


    public void InitializeCommunicationClass() {
        // Permission requests return at once and are answered asynchronously. The folders below
        // may therefore be created before the user responds; MainMenuActivity makes them again
        // once storage is granted.
        DeviceCommunication.VerifyStoragePermissions((Activity) context);
        sys = new AndroidMwCommWrapper(this);
        this.InitializeRscvingFolder("", false);
    }


    public void InitializeRscvingFolder(String subfolder, boolean useDateTime) {
        String receiveFolder = this.CreateReceivingFolder(subfolder, useDateTime);
        sys.IntializeRscvDirectory(receiveFolder);
    }

    /**
     * Builds DCIM/ReceivedData/ plus optional parts. For example, "scan" with useDateTime gives
     * .../DCIM/ReceivedData/scan/<date time>/. useDateTime has no effect when subfolder is empty.
     * The result always ends in "/" and is kept in directory for DeleteReceivingFolder. The
     * results of mkdirs are not checked.
     */
    public String CreateReceivingFolder(String subfolder, boolean useDateTime) {
        directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/";
        File Dest = new File(directory);
        if (!Dest.exists())
            Dest.mkdirs();

        directory = directory + "ReceivedData/";
        Dest = new File(directory);
        if (!Dest.exists())
            Dest.mkdirs();

        if (!subfolder.equals("")) {
            directory = directory + subfolder + "/";
            Dest = new File(directory);
            if (!Dest.exists())
                Dest.mkdirs();

            if (useDateTime) {
                directory = directory + this.GetDateTime() + "/";
                Dest = new File(directory);
                if (!Dest.exists())
                    Dest.mkdirs();
            }
        }

        return directory;
    }

    /**
     * Acts on the folder created last. It deletes only direct entries. A non-empty subfolder is
     * not removed, and in that case deleting the folder itself also fails.
     */
    public void DeleteReceivingFolder(boolean deleteFolder) {
        File file = new File(directory);
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                new File(file, children[i]).delete();
            }
            if (deleteFolder) {
                file.delete();
            }
        }
    }

    /**
     * The result becomes a folder name, so the time takes dashes, not colons, which external
     * storage does not allow in names.
     */
    public String GetDateTime() {
        return Constants.getDateTime("yyyy-MM-dd HH-mm-ss");
    }

    /**
     * b_init is set whatever the native Init returns. The 100 ms pause ends early on interruption,
     * and the interruption is ignored.
     */
    public void Init() {
        sys.Init();
        b_init = true;
        try {
            Thread.sleep(100);
        } catch (Exception e) {

        }
    }


    /**
     * Does nothing until Init has run. b_threads is set whatever the native launch returns.
     */
    public void LaunchThreads() {
        if (b_init == false) {
            return;
        }

        sys.LaunchThreads();

        b_threads = true;

        try {
            Thread.sleep(100);
        } catch (Exception e) {

        }
    }


    /**
     * A non-numeric IP_PORT is passed on as port -1. Unlike most calls here, this is not gated on
     * the flags, and the native return code is discarded.
     */
    public void StartCommunicationChannel(String channelId, String IP_PORT) {
        int port = -1;

        try {
            port = Integer.parseInt(IP_PORT);
        } catch (NumberFormatException e) {

        }

        sys.OpenCommunicationChannel(channelId, port);
    }

    public int CloseCommunicationChannel() {
        int rc = -1000;
        if (b_init == false) return rc;
        rc = -2000;
        if (b_threads == false) return rc;
        rc = sys.CloseCommunicationChannel();
        return rc;
    }

    public int IsChannelConnected() {
        int rc = -1000;
        if (b_init == false) return rc;
        rc = -2000;
        if (b_threads == false) return rc;
        rc = sys.IsChannelConnected();
        return rc;
    }

    /**
     * Callers cannot tell "not ready" from an empty response, since both give "".
     */
    public String SendCommand_HandShake2(String command, int delay) {
        String rc = "";
        if (b_init == false) return rc;
        if (b_threads == false) return rc;

        rc = sys.SendHandShakeCommand2(command, delay);

        return rc;
    }

    /**
     * The mapping is positional. OverlapIsZeroBeamIsOne goes to the native beamnumber and beamNo
     * to bGainOffSet. The result is discarded.
     */
    public void ConvertToObjFileFromRaw(String fname, String lastcluster, int isXor, int OverlapIsZeroBeamIsOne, int beamNo) {
        if (b_init == false) return;
        if (b_threads == false) return;
        sys.CreateObjFileFromRaw(fname, lastcluster, isXor, OverlapIsZeroBeamIsOne, beamNo);
    }

    public void CreateMixedData(String fname, String lastcluster, int isXor, int OverlapIsZeroBeamIsOne, int beamNo) {
        if (b_init == false) return;
        if (b_threads == false) return;
        sys.CreateMixedData(fname, lastcluster, isXor, OverlapIsZeroBeamIsOne, beamNo);
    }

    public int FileNameRawSet(String fname) {
        int rc = -1000;
        if (b_init == false) return rc;
        rc = -2000;
        if (b_threads == false) return rc;
        rc = sys.FileNameRawSet(fname);
        return rc;
    }

    public int VehicleAdd(String make, String model, String year, String odometer, String color, String owner, String PlateNumber) {
        int rc = -1000;
        if (b_init == false) return rc;
        rc = -2000;
        if (b_threads == false) return rc;
        rc = sys.VehicleAdd(make, model, year, odometer, color, owner, PlateNumber);
        return rc;
    }

    public String FieldCheckTS() {
        String rc = "";
        if (b_init == false) return rc;
        if (b_threads == false) return rc;

        rc = sys.FieldCheckTS();

        return rc;
    }

    public String FieldCheck() {
        String rc = "";
        if (b_init == false) return rc;
        if (b_threads == false) return rc;

        rc = sys.FieldCheck();

        return rc;
    }


    public String NetworkModeStation(String ssid_bluetooth,String pin) {
        String rc = "";
        if (b_init == false) return rc;
        if (b_threads == false) return rc;

        rc = sys.NetworkModeStation(ssid_bluetooth, pin);

        return rc;
    }

    public int Discover(int timeout_ms) {
        int rc = -1000;
        if (b_init == false) return rc;
        rc = -2000;
        if (b_threads == false) return rc;
        rc = sys.Discover(timeout_ms);
        return rc;
    }

    public String DiscoverGetList() {
        String rc = "";
        if (b_init == false) return rc;
        if (b_threads == false) return rc;

        rc = sys.DiscoverGetList();

        return rc;
    }

    /**
     * Logging needs only Init, not launched threads.
     */
    public boolean LogErr(String filename,String logString,int append) {
        if (b_init == false) return false;

        boolean rc = sys.LogErr(filename, logString, append);
        return rc;
    }

    public boolean LogMsg(String filename,String logString,int append) {
        if (b_init == false) return false;

        boolean rc = sys.LogMsg(filename, logString, append);
        return rc;
    }

    public boolean LogClear() {
        if (b_init == false) return false;

        boolean rc = sys.LogClear();
        return rc;
    }

    public boolean FWUpd(String fileName) {
        if (b_init == false) return false;
        if (b_threads == false) return false;
        boolean rc = sys.FWUpd(fileName);
        return rc;
    }

    /**
     * Calls native code directly with no flag check.
     */
    public String Version_BB()
    {
        String rc = sys.VersionBB();
        return rc;
    }

   /**
    * The third dot-separated field of the firmware reply is compared with NEW_VERSION_THRESHOLD.
    * For example, "1.2.75" gives 75, which is at least 73, so board versions are read. A reply of
    * "RESPCMD_ERR" from either query, a firmware reply with fewer than three dot parts or a
    * non-numeric third part, or fewer than four comma fields, yields an empty map. The
    * handshake waits up to 5000 ms and bypasses the flags.
    */
   public Map<String, String> Version_Sensor()
   {
       Map<String, String> retval = new HashMap<>();
       String str_GeVersion = sys.SendHandShakeCommand2("FW_Version", 5000);
       if ("RESPCMD_ERR".equals(str_GeVersion)) return new HashMap<>();

       retval.put("fw_version_id", str_GeVersion);

       // A timed-out, empty or short reply has no numeric third part and counts as an error reply.
       String[] parts = str_GeVersion.split(Pattern.quote("."));
       if (3 > parts.length || !parts[2].matches("\\d+")) return new HashMap<>();
       int int_GeVersion = Integer.parseInt(parts[2]);

       // Older firmware does not report the board versions
       if (NEW_VERSION_THRESHOLD > int_GeVersion)
       {
           return retval;
       }
       String str_Version = Version_BB();
       if ("RESPCMD_ERR".equals(str_Version)) return new HashMap<>();

       String[] ar = str_Version.split(",");

       if (4 > ar.length)
       {
           return new HashMap<>();
       }

       retval.put("nxp_version_id",ar[0]);
       retval.put("fpga_version_id",ar[1]);
       retval.put("wifi_fw_version_id",ar[2]);
       retval.put("wifi_hw_version_id",ar[3]);

       return retval;
   }

    public boolean ExtCommInit(String fileName,int port) {
        if (b_init == false) return false;
        if (b_threads == false) return false;
        boolean rc = sys.ExtCommInit(fileName,port);
        return rc;
    }

    public boolean ExtCommSend(String sData) {
        if (b_init == false) return false;
        if (b_threads == false) return false;
        boolean rc = sys.ExtCommSend(sData);
        return rc;
    }

    /**
     * Returns -1 until both Init and LaunchThreads have run.
     */
    public int FwUpdPercent()
    {
        if (b_init == false) return -1;
        if (b_threads == false) return -1;
        int rc = sys.FwUpdPercent();
        return rc;
    }


    /**
     * A fixed string, independent of the native side.
     */
    public String Version(){
        return "1100052.0.3.14";
    }

    /**
     * Minimum third firmware version field at which board versions are queried.
     */
    public final static int NEW_VERSION_THRESHOLD = 73;

}
