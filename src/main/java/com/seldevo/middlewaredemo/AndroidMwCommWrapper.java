package com.seldevo.middlewaredemo;

/// <summary>
/// Public functions:
/// Init() - Initialize the mw
/// LaunchThreads() - Launch comm and fpga threads
/// OpenCommunicationChannel(...) - Open comm channel
/// CloseCommunicationChannel() - Close the comm channel
/// 
/// </summary>
public class AndroidMwCommWrapper
{
    static {
        // Loads the native library when the class is first used. Every native method below is
        // resolved against it, so without it each call throws UnsatisfiedLinkError.
        System.loadLibrary("HelloCpp");
    }

    /**
     * This is static, so each new wrapper replaces the target for all instances, and the last one
     * constructed wins. It stays null until a wrapper is constructed.
     */
    static private DeviceCommunication parent = null;

    public AndroidMwCommWrapper(DeviceCommunication p) {
        parent = p;
    }

    /**
     * Forwards to the most recently registered DeviceCommunication. This throws
     * NullPointerException if no wrapper has been constructed yet.
     */
    void callFromCPP2(String p) {
        parent.callFromCPP2(p);
    }

   

    private native int CallGuiFunction(String msg, String info);
    

    /**
     * return <0 - Not Initialized
     * 0 - Successfully initialzied
     * 1 - Successfully reinitialzied
     */
    public native int Init();
    /** 0 - Successfully launched
     *  <0 - error in launching */
    public native int LaunchThreads();

    //Open communication channel.
    //channelId - WIFI :   1
    // - BT     :   2
    //value     -   ignore for WIFI (default value is 0)
    //-   blutooth dev no for BT = eg: /dev/rfcomm1 (value is 1)
    //             = 0xF1      433Mhz
    //             = 0xF2      Satellite
    //             = 0xF3      Laser
    //- value      -   IP PORT no for Wifi (Wifi IP is fixed by defult "192.168.4.1")
    //Return 0 for success
    //And negative value for failure.
    //"<0" channel is not initialized 
    public native int OpenCommunicationChannel(String channelId, int port);


    //CloseCommunicationChannelCloses communication channel.
    //Return 0 for success
    //And negative value for failure.
            //"<0" channel is not initialized or error in communication driver.
    public native  int CloseCommunicationChannel();
   
   
    //Returns 1 if communication channel is opened else returns 0.
            public native int IsChannelConnected();

    //Send Handshake command to the remote device.
    //commandId     -   Handshake command ID.
    //timeout       -   expected response time out in mS.
            //Returns response from device
            public native String SendHandShakeCommand2(String commandId, int timeout);

             public native String NetworkModeStation(String SSID, String PASSWORD);

            public native int Discover(int timeout);

            public native String DiscoverGetList();

            public native int FileNameRawSet(String fname);

        public native int IntializeRscvDirectory(String dirName);

            /**
             * The arguments are passed by position. DeviceCommunication hands its own differently
             * named parameters to beamnumber and bGainOffSet.
             */
            public native int CreateObjFileFromRaw(String rawfile,String outputfilename,int isXor,int beamnumber,int bGainOffSet);

    public native int CreateMixedData(String clusterfile,String outputfilename,int isXor,int beamnumber,int bGainOffSet);

    //Update vehicle database to all sensors
    public native int VehicleAdd(String make,String model, String year, String odometer,String color,String owner,String PlateNumber);

    public native String FieldCheckTS();
   
	/**
	 * The logging and update calls return a plain success flag. Callers get no error code beyond
	 * false.
	 */
	public native  boolean FWUpd(String FileName);
  
	public native  boolean LogErr(String filename,String logString,int append);
  
	public native  boolean LogMsg(String filename,String logString,int append);
   
	public native  boolean LogClear();

	public native String VersionBB();
            public native int FwUpdPercent();

            public native String FieldCheck();

            public native boolean ExtCommInit(String portName, int port);

            public native boolean ExtCommSend(String data);
}
