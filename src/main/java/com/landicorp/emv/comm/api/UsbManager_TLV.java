/*
 * Reuses the parent's open, close, state checks and error routing, and overrides only its hooks to
 * speak a typed packet format. It opens the library parser in TLV mode, sends each payload as a
 * type-17 packet with an explicit length, and splits incoming packets by type into data and
 * progress callbacks. It has its own singleton and version fields, so getInstance(Context) here
 * yields an object separate from UsbManager_HID's.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.parser.ParserThread;

public class UsbManager_TLV extends UsbManager_HID implements UsbCallback {

	/**
	 * Hides the parent's libVersion; the getLibVersion called depends on the class named in the
	 * call.
	 */
	private static String libVersion2="1.1.6.1008";

	/**
	 * Separate from the parent's instance, so both singletons can exist, and each holds its own
	 * open state and callback.
	 */
	private static UsbManager_TLV instance2;
	
	protected UsbManager_TLV(Context context)
	{
		super(context);
	}
	/**
	 * 获取实例
	 * 
	 * @return instance
	 */
	public synchronized static UsbManager_TLV getInstance(Context context) {
		Log.d("UsbManager_TLV", "UsbManager_TLV version="+libVersion2);
		if (instance2 != null) {
			return instance2;
		}
		if (context != null) {
			// Constructing this also overwrites the static mContext shared with UsbManager_HID.
			instance2 = new UsbManager_TLV(context);
		}
		return instance2;
	}
    
	/**
	 * 获取实例
	 * 
	 * @return instance
	 */
	public synchronized static UsbManager_TLV getInstance() {
		if (instance2 != null) {
			return instance2;
		}
		return null;
	}
	
	public static String getLibVersion() {
		return libVersion2;
	}
	

	@Override
	protected int WriteDevice(byte[] sendData) {
		// packet type 17: data
		int ret = mUsbManager.writeDevice(
				(byte) 17, sendData.length, sendData, TIME_OUT);
		// Negative results are passed back; any other result becomes FRAME_SUCCESS after onSendOK,
		// which relies on exchangeData having stored a non-null callback.
		if (ret < FRAME_SUCCESS) {
			Log.e("UsbManager_TLV", "TLV exchangeData: fail, ret=" + ret);
			return ret;
		}
		Log.d("UsbManager_TLV", "TLV exchangeData: success");
		mCallBack.onSendOK();
		return FRAME_SUCCESS;
	}
	
	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel()
	{
		return DeviceCommunicationChannel.USB_TLV;
	}
	
	@Override
	protected int openDevice(
			CommunicationCallBack callBack, CommunicationMode mode)
	{
		// Same steps as the parent's open, except that the parser runs in TLV mode, so received
		// frames reach the onReceive below already split by type.
		int ret =  mUsbManager.openDevice(
                this, ParserThread.UsbMode.MODE_TLV);
        if (ret == FRAME_SUCCESS) {
            mOpenFlag = true;
            mCallBack = callBack;
            mCommMode = mode;
            Log.d("UsbManager_TLV", "TLV OpenDevice: success");

            mbIsconnected = true;
            
            return ret;
        }
        Log.e("UsbManager_TLV", "TLV OpenDevice: fail, ret=" + ret);
        return ret;
	}
	
	/**
	 * USB TLV回调通信传输的数据
	 */
	@Override
	public void onReceive(byte recvType, int recvLen, byte recvByte[]) {
		Log.d("UsbManager_TLV", "TLV onReceive: suceess! type:[" + recvType + "]"
				+ "len:[" + recvLen + "]" + "data:[" + recvByte + "]");
		if (mCallBack == null) {
			Log.e("UsbManager_TLV", "TLV onReceive: fail, CallBack is null");
			return;
		}
		
		// packet type 17: data, 18: progress
		if (recvType == 17) {
			// Copies only the first recvLen bytes, which requires recvLen to be no larger than
			// recvByte.length; types other than 17 and 18 are silently ignored.
			byte recvData[] = new byte[recvLen];
			for (int i = 0; i < recvLen; i++) {
				recvData[i] = recvByte[i];
			}
			mCallBack.onReceive(recvData);
			Log.d("UsbManager_TLV", "TLV onReceive recvData=" + recvData);
		} else if (recvType == 18) {
			byte recvData[] = new byte[recvLen];
			for (int i = 0; i < recvLen; i++) {
				recvData[i] = recvByte[i];
			}
			mCallBack.onProgress(recvData);
			Log.d("UsbManager_TLV", "TLV onProgress recvData=" + recvData);
		}	
	}

}
