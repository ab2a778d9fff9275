/*
 * Drives a serial-port barcode module: power and trigger go through platform PowerManager calls,
 * while command byte arrays are written to a serial port opened in the constructor. Command
 * methods wake the module, write their bytes, then call startRec(), which runs at most one
 * ReadThread that reads replies and posts them to mHandler, which broadcasts the text as
 * ACTION_BAR_SCAN. signalscantimes and contscanmode are shared by the command methods and the
 * reader and decide when the reader ends. A separate continuous mode repeats power-on and trigger
 * after an 800 ms pause from ReadThreadContinue, until a 20-second CountDownTimer runs out; each
 * result restarts that timer.
 */
package android.hardware;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class BarcodeScan {

	// Usage:
	//BarcodeScan bs = new BarcodeScan(this);
	//bs.open();
	//bs.scanning();
	//bs.close();
    private  final static String TAG="BarcodeScan";
    private  final static int    MESSAGE_TEXT=1;
        
    /**
     * Counts reads since the last reset. Outside contscanmode, the reader exits on the read that
     * takes it past 3, so after scanning() resets it to 0, three reads are handled.
     */
    private   int     signalscantimes = 0;
    /**
     * When true, the reader ignores signalscantimes and keeps reading until interrupted.
     */
    private   boolean contscanmode = false;
    /**
     * Nothing assigns this after its false initializer, so the constructor always opens the port
     * at 9600 baud.
     */
    private   boolean Scantype = false;
    //true: convert GBK to UTF-8; false: UTF-8
    private   boolean coding = false;
	/**
	 * Volatile because ReadThreadContinue polls it in its loop while stopContine5800() clears it
	 * from another thread.
	 */
	private   volatile boolean triggering = false;
	/**
	 * True while a continuous run is active; the handler then restarts the timeout after each
	 * result.
	 */
	private   boolean Continuous_5800 = false;
	private   ReadThreadContinue mReadThreadContinue;

    private   long secondsLeft;
    
    
    private Context          mContext;
    private Intent           intent;
    private PowerManager     pm;
    private SerialManager    mSerialManager;
    /**
     * The reader clears and refills this 1024-byte buffer on every read; startRec() keeps it to
     * one ReadThread at a time.
     */
    private ByteBuffer       mInputBuffer;
    private ByteBuffer       mOutputBuffer;
    protected SerialPort     mSerialPort;

    private  ReadThread      mReadThread;


    private byte[] byteScan966_955           ={0x04,(byte)0xe4,0x04,0x00,(byte)0xFF,0x14};
    private byte[] byteScanShutdown966_955   ={0x04,(byte)0xe4,0x04,0x00,(byte)0xFF,0x13};
    
    private byte[] byteContinuousScan966_955           ={0x07,(byte)0xc6,0x04,0x00,(byte)0xFF,(byte)0x8a,0x04,(byte)0xFD,(byte)0xa2};
    private byte[] byteContinuousScanShutdown966_955   ={0x07,(byte)0xc6,0x04,0x00,(byte)0xFF,(byte)0x8a,0x08,(byte)0xFD,(byte)0x9e};
    
    //for 955---reset factory setting
    private byte[] byteFactorySetup955    = {0x04,(byte)0xd0,0x00,0x00,(byte)0xff,(byte)0x2c};
    
    //for 966--reset factory setting
    private byte[] byteFactorySetup966    = {0x07,(byte)0xc6,0x04,0x08,(byte)0xff,0x01,0x00,(byte)0xfe,0x27};

    //for HN3680 2D 
    private byte[] Continu_hn3680={0x16,0x4d,0x0D,0x50,0x41,0x50,0x50,0x53,0x54,0x2E};
    private byte[] single_hn3680 ={0x16,0x4d,0x0D,0x50,0x41,0x50,0x48,0x48,0x46,0x2E};
    private byte[] getmode_hn3680={0x16,0x4d,0x0D,0x74,0x72,0x67,0x6d,0x6f,0x64,0x3f,0x2E,0x2E};
    private byte[] stopscan_3680={(byte)0x16,(byte)0x4D,(byte)0x0D,(byte)0x48,(byte)0x53,(byte)0x54,(byte)0x44,(byte)0x45,(byte)0x4E,(byte)0x30,(byte)0x2E};
    private byte[] lightClose_3680={(byte)0x16,(byte)0x4D,(byte)0x0D,(byte)0x53,(byte)0x43,(byte)0x4E,(byte)0x4C,(byte)0x45,(byte)0x44,(byte)0x30,(byte)0x2E};//瞄准灯伴随电源
    private byte[] lightOpen_3680={(byte)0x16,(byte)0x4D,(byte)0x0D,(byte)0x53,(byte)0x43,(byte)0x4E,(byte)0x4C,(byte)0x45,(byte)0x44,(byte)0x31,(byte)0x2E};//瞄准灯常亮
    private byte[] timeout_pre_3680={(byte)0x16,(byte)0x4D,(byte)0x0D,(byte)0x54,(byte)0x52,(byte)0x47,(byte)0x53,(byte)0x54,(byte)0x4F};//连续读码间隔
    
    //for HN5800 2D;
    private byte[] ApiVer={0x04,(byte)0xa3,0x04,0x00,(byte)0xFF,0x55};
    private byte[] Continue_5800={0x16,0x4d,0x0D,0x30,0x34,0x30,0x31,0x44,0x30,0x32,0x2E};//连续扫描
    private byte[] single_5800 ={0x16,0x4d,0x0D,0x30,0x34,0x30,0x31,0x44,0x30,0x30,0x2E};//单次扫描
    private byte[] stopscan_5800={(byte)0x16,(byte)0x4d,(byte)0x0D,(byte)0x31,(byte)0x36,(byte)0x35,(byte)0x35,(byte)0x30,(byte)0x44,(byte)0x2E};//停止扫描
    private byte[] lightClose_5800={(byte)0x16,(byte)0x4D,(byte)0x0D,(byte)0x39,(byte)0x30,(byte)0x30,(byte)0x31,(byte)0x44,(byte)0x30,(byte)0x30,(byte)0x2E};//瞄准灯伴随电源（关闭瞄准灯）
    private byte[] lightOpen_5800={(byte)0x16,(byte)0x4D,(byte)0x0D,(byte)0x39,(byte)0x30,(byte)0x30,(byte)0x31,(byte)0x44,(byte)0x30,(byte)0x33,(byte)0x2E};//瞄准灯常亮（打开瞄准灯）
    private byte[] getmodel_5800={(byte)0x16,(byte)0x4D,(byte)0x0D,(byte)0x30,(byte)0x34,(byte)0x30,(byte)0x31,(byte)0x3f,(byte)0x2E};//获取模块型号

    
    //1D 码制设定
    private byte[] ban_onecode = {0x09, (byte) 0xd6, 0x04, 0x08, 0x01, 0x03, (byte) 0xed, 0x01, 0x00, (byte) 0xfe, 0x23};
    private byte[] enable_onecode = {0x09, (byte) 0xd6, 0x04, 0x08, 0x01, 0x03, (byte) 0xed, 0x01, 0x01, (byte) 0xfe, 0x22};

    //2D 码制设定
    private byte[] ban_twocode = {0x09, (byte) 0xd6, 0x04, 0x08, 0x01, 0x03, (byte) 0xe9, 0x01, 0x00, (byte) 0xfe, 0x27};
    private byte[] enable_twocode = {0x09, (byte) 0xd6, 0x04, 0x08, 0x01, 0x03, (byte) 0xe9, 0x01, 0x01, (byte) 0xfe, 0x26};


    
    
   
    
    public final static String ACTION_BAR_SCAN_PORT="ACTION_BAR_SCAN_PORT";
    public final static String TYPESCAN="typescan";
    
    public final static String ACTION_BAR_SCAN        ="ACTION_BAR_SCAN";
    public final static String EXTRA_SCAN_DATA        ="EXTRA_SCAN_DATA";
    public final static String EXTRA_SCAN_PACKNAME    ="EXTRA_SCAN_PACKNAME";
    public final static String CODING_CONVERSION      ="CODING_CONVERSION";
    public final static String CODING                 ="CODING";
    
    
    /**
     * Opens the third port reported by SerialManager (index 2). If the service is missing, no
     * ports are listed, or opening throws, mSerialPort stays null; sendCmd() and startRec() then
     * do nothing, while the PowerManager calls still run.
     */
    public BarcodeScan(Context context){
        mContext=context;
        intent=new Intent();
    	this.pm = (PowerManager) mContext.
				getSystemService(Context.POWER_SERVICE);
		mSerialManager = (SerialManager) mContext.
				getSystemService(Context.SERIAL_SERVICE);
        mInputBuffer = ByteBuffer.allocate(1024);
        mOutputBuffer = ByteBuffer.allocate(1024);
		if (mSerialManager != null) {
			String[] SerialPortScan = mSerialManager.getSerialPorts();
			Log.d(TAG, "SerialPortScan " + SerialPortScan + "and " + (SerialPortScan == null ? 0 : SerialPortScan.length));
			
			if(SerialPortScan != null && SerialPortScan.length > 0){
				
				try {
					if(Scantype){
						mSerialPort = mSerialManager.openSerialPort(SerialPortScan[2], 115200);
						Log.i(TAG, "no.1"+"115200");
					} else {
					    mSerialPort = mSerialManager.openSerialPort(SerialPortScan[2], 9600);
					}
				} catch (IOException e) {
					Log.e(TAG, "openSerialPort failed", e);
				}
			} 
		}       
    }
    
    /**
     * Triggers a scan and starts reading the result.
     */
    public void scanning(){
    	pm.putScanningTrig();
    	// The count is reset before startRec(). If a reader from an earlier call is still running,
    	// startRec() starts none, and that reader gets three more reads.
    	signalscantimes = 0;
        startRec();
    }
    
    
    
    //---------------------------------------------------------------------------------------
    private void sendCmd(ByteBuffer cmd, int cmdLength) {
    	// A write error is printed and swallowed, so callers carry on as if the command had been
    	// sent.
    	if (mSerialPort == null) {
    		Log.e(TAG, "no serial port open, command not sent");
    		return;
    	}
    	try {
			mSerialPort.write(cmd, cmdLength);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Runs on the caller's thread, so every command method blocks it for at least the 20 ms pause.
     */
    private void setScannerWakeup() {
    	//like 0x00,just to wekeup scanner
    	byte[] byteWakeUp = {0x00};
    	ByteBuffer buffer = ByteBuffer.wrap(byteWakeUp);
    	sendCmd(buffer, byteWakeUp.length);
    	
    	//after wakeup the module power, have to delay 20ms, before send other commands
    	try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}    	
    }
        
    /**
     * contscanmode is set before startRec(), so the reader never stops on its count; it ends after
     * stopRec() or after the shutdown method clears the flag.
     */
    public  void setScannerContinuousMode() {
    	setScannerWakeup();
    	ByteBuffer buffer = ByteBuffer.wrap(byteContinuousScan966_955);
    	sendCmd(buffer, byteContinuousScan966_955.length);
    	contscanmode = true;
    	startRec();
    }

    public  void scannerContinusousModeShutdown() {
    	contscanmode = false;
    	// Starting at 2 means the next read makes 3 and is still handled, and the one after ends
    	// the reader, leaving room for the module's reply. Set before the command is sent, so
    	// that a quick reply is counted too.
    	signalscantimes = 2;
    	setScannerWakeup();
    	ByteBuffer buffer = ByteBuffer.wrap(byteContinuousScanShutdown966_955);
    	sendCmd(buffer, byteContinuousScanShutdown966_955.length);
    	startRec();
    }
      
   /**
    * No reader is started here, so the reply is read only if a ReadThread is already running.
    */
   public void getApiVer() {
		setScannerWakeup();
		ByteBuffer buffer = ByteBuffer.wrap(ApiVer);
		Log.i(TAG,"buffer: "+buffer);
		sendCmd(buffer, ApiVer.length);
    }

    /**
     * open device
     */
    public void open(){
    	pm.setScanningGunPowerOnroOff(1);
    }
    
    /**
     * stop device
     */
    public void stop(){
    	// Unlike close(), this leaves any ReadThread running.
    	pm.setScanningGunPowerOnroOff(0);
    }
    
    /**
     * startRec() follows either command so the module's reply is read. signalscantimes is not
     * reset here, so how many replies that reader takes depends on the count left by earlier
     * calls.
     */
    public void onecode_enable(boolean f){
    	//一维码制：false开，true关
    	setScannerWakeup();
    	if(f){
    		ByteBuffer barcodeOn= ByteBuffer.wrap(ban_onecode);
    		sendCmd(barcodeOn, ban_onecode.length);
           	startRec();
    	}else{
    		ByteBuffer barcodeOn= ByteBuffer.wrap(enable_onecode);
    		sendCmd(barcodeOn, enable_onecode.length);
           	startRec();
    	}
    }
    
    /**
     * Same pattern as onecode_enable(): wake, send one of two commands, then start a reader
     * without resetting the count.
     */
    public void twocode_enable(boolean f){
    	//二维码制：false开，true关
    	setScannerWakeup();
    	if(f){
    		ByteBuffer barcodeOn= ByteBuffer.wrap(ban_twocode);
    		sendCmd(barcodeOn, ban_twocode.length);
           	startRec();
    	}else{
    		ByteBuffer barcodeOn= ByteBuffer.wrap(enable_twocode);
    		sendCmd(barcodeOn, enable_twocode.length);
           	startRec();
    	}
    }
        
    
    /**
     * close device
     */
    public void close(){
    	pm.setScanningGunPowerOnroOff(0);
    	stopRec();
    }
    
//--------------------------------------ReadThread----------------------------------    
    private void stopRec(){
        Log.i(TAG, "---stopRec---");
    	if(mReadThread !=null){
        	// The reader checks for the interrupt at the top of each loop pass.
        	mReadThread.interrupt();
    	}
    	// Cleared at once, so startRec() can start a new reader before the old one has ended; the
    	// old thread then leaves the field alone.
    	mReadThread = null;
    }
    
    private void startRec(){
        Log.i(TAG, "---StartRec---");
     
        // Only one reader may exist; a second call while it runs does nothing, and none starts
        // without an open serial port.
        if(mReadThread !=null || mSerialPort == null){
        	return;
        }
        mReadThread = new ReadThread();
        mReadThread.start();
    }
    
    /**
     * scan device value
     */
    private class ReadThread extends Thread {     
    	
    	public ReadThread(){
    	}
    	
        @Override
        public void run() {
        	byte buffer[] = null;
        	super.run();                        
            while(!isInterrupted()){
            	int retval = 0; //实际获取到的串口字节数            	
                try {
                	
                	Log.d(TAG, "calling read");
                    mInputBuffer.clear();
                    retval = mSerialPort.read(mInputBuffer, 1, 0); //block                                       
		    // An empty read still counts, while a read that throws skips the increment. The read
		    // that crosses the limit exits before its bytes are used.
		    signalscantimes++;			    
		    if(signalscantimes > 3 && !contscanmode)   			    
				break;                                                                                          
					                    			
                    Log.d(TAG, "read returned " + retval);
                } catch (IOException e) {
                    Log.e(TAG, "read failed", e);
                }
                // Replies of four bytes or fewer are dropped.
                if(retval > 4){                     
                    buffer = new byte[retval];
                    mInputBuffer.get(buffer, 0, retval);
                    // chat decodes the bytes with the platform default charset; the handler may
                    // then convert it from GBK.
                    String chat = new String(buffer, 0, retval);                                                           	
                    
                    String DeviceReturn = Util.ByteArrayToHexString(buffer);
                    DeviceReturn = DeviceReturn.trim();
                    Log.d(TAG, "SerialChat ByteArrayToHexString: " + DeviceReturn); 
                    Log.d(TAG, "ReadThread -- SerialChat chat: " + chat);
                    // The hex text is used only for filtering: replies whose first six bytes match
                    // byteFactorySetup955 are not broadcast.
                    if(!DeviceReturn.startsWith("04D00000FF2C")){
                    	Message message = Message.obtain(mHandler, MESSAGE_TEXT);
                    	message.obj = chat;
                    	mHandler.sendMessage(message);
                    }
                }
                
            }         
            Log.d(TAG, "-----ReadThread run over!!!!");
            // Clearing the field lets the next startRec() create a fresh reader; after stopRec() it
            // may already hold a newer reader, which stays.
            if(mReadThread == this){
            	mReadThread = null;
            }
        }                                         
    }
    
    
    /**
     * Created with the no-argument constructor while BarcodeScan is being constructed, so it runs
     * on that thread's Looper. The reader threads reach the broadcast only through this handler.
     */
    private Handler mHandler=new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		switch (msg.what) {
    		case MESSAGE_TEXT:
    			String text=(String)msg.obj;
    			if(coding == true){
    				sendBroadcastText(Transcoding.getUTF8StringFromGBKString(text));	   
    			}else if(coding == false){
    				Log.i(TAG, "Handle----"+"text: "+text);
    				sendBroadcastText(text);
    			}
				// During a continuous run, each result calls timer.start() again, which pushes the
				// 20-second timeout back, so the run ends only after 20 s without a scan.
				if(Continuous_5800 == true && text != null){
		    		timer.start();
		    	}
    			break;
    		default:
    			break;
    		}
    	}
    };
    
    //===============================Boradcast================================
    private void sendBroadcastText(String data){            
        // The single intent field is reused, so each call overwrites its action and data extra
        // before sending.
        String packname = mContext.getApplicationContext().getPackageName();
        Log.d(TAG,"---sendbroadcast packagename: "+packname);
        intent.setAction(ACTION_BAR_SCAN);
        intent.putExtra(EXTRA_SCAN_DATA, data);
        
        if(packname !=null){
        	intent.putExtra(EXTRA_SCAN_PACKNAME, packname);
        }
        mContext.sendBroadcast(intent);
    }

//================================================================================    
    /**
     * gbk coding gbk to uft-8
     */
    public void gbkcoding(){
    	coding = true;
    }
    
    /**
     * utf-8 coding
     */
    public void utfcoding(){
    	coding = false;
    }
    

//---------------------------------ReadThreadContinue-----------------------------------
public void stopContine5800(){
	if(mReadThreadContinue !=null){
    	// Can be called by the timer's onFinish() or by a caller. An interrupt during
    	// Scan_Continue's 800 ms sleep makes that cycle return without scanning.
    	mReadThreadContinue.interrupt();
	}
	// Clearing triggering ends the trigger loop even if interrupt() is not seen.
	triggering = false;
	Continuous_5800 = false;
	// Clearing the field lets startContine5800() begin a new run.
	mReadThreadContinue = null;
	Log.i("BBQ", "结束进程..........");
}

public void startContine5800(){
    Log.i(TAG, "---StartRec---");
    // A second call while a run exists returns at once.
    if(mReadThreadContinue !=null){
    	return;
    }
    Continuous_5800 = true;
	triggering = true;
	// The first trigger cycle runs on the calling thread and blocks it for 800 ms before the loop
	// thread and the timer start.
	Scan_Continue();
    mReadThreadContinue = new ReadThreadContinue();
    mReadThreadContinue.start();

    timer.start();
    Log.i("BBQ", "开始进程..........");
}

//keeps triggering scans while continuous mode is on
private class ReadThreadContinue extends Thread {     

	public ReadThreadContinue(){
	}
	
    @Override
    public void run() {
    	super.run();                        
        // Stops once stopContine5800() clears triggering; a cycle already in Scan_Continue still
        // finishes.
        while(triggering){                
        	// A cycle is triggered only while a ReadThread exists; otherwise the loop repeats
        	// without sleeping.
        	if(mReadThread != null){
        		Scan_Continue();
        	}
        }
    }                                         
}


//===============================CountDownTimer================================
private void Scan_Continue(){
	// Each cycle pauses 800 ms, then calls open() and scanning(). scanning() resets
	// signalscantimes and starts a reader if none is running.
	try {
		Thread.sleep(800);
		open();
		scanning();
	} catch (InterruptedException e) {
		e.printStackTrace();
	}			
}


/**
 * Runs 20000 ms with 1000 ms ticks. onTick stores the whole seconds left (for example, 15500 ms
 * gives 15), and onFinish ends continuous mode.
 */
private CountDownTimer timer = new CountDownTimer(20000, 1000) {
    @Override
    public void onTick(long millisUntilFinished) {
	secondsLeft = millisUntilFinished / 1000;
    }

    @Override
    public void onFinish() {
    	stopContine5800();
    	Log.i("BBQ", " 超时关闭了");
    }
};

}
