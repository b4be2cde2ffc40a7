/*
 * Runs a one-way device discovery sequence and reports the result as JSON. start connects a
 * connectivity watcher to a network listener, and advanceState then moves the shared state field
 * from 0 to 4. Along the way it fills a DeviceInfoBuilder with device IDs and network details,
 * scans devices, and fetches a real-IP endpoint. start must run before advanceState, because the
 * stages use context and listener.
 */
package com.xiaomi.metoknlp.devicediscover;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.xiaomi.metoknlp.MetoKnlpConfig;
import com.xiaomi.metoknlp.ReportSink;
import com.xiaomi.metoknlp.common.ClientInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceDiscoverer {

	private static DeviceDiscoverer instance;
	private static String baseUrl;

	Handler handler;

	int state;

	private ConnectivityWatcher connectivityWatcher;
	private NetworkStateListener listener;

	private Context context;

	DeviceInfoBuilder deviceInfo;
    Object lock;

	RealIpFetchTask fetchTask;


    /**
     * Creates the shared instance on the first call; later calls return that same object.
     */
    public static DeviceDiscoverer getInstance()
	{
		if(instance == null)
		{
			instance = new DeviceDiscoverer();
		}
		return instance;
	}

	public DeviceDiscoverer()
	{
        lock = new Object();
		state = 0;
		deviceInfo = new DeviceInfoBuilder();
		handler = new ScanHandler(this);
	}


	// steps through the discovery stages one at a time
	void advanceState()
	{
		// does nothing unless enabled in the config
		if(!MetoKnlpConfig.getInstance().isEnabled()) return;

		// Each case moves state forward before doing its work, so a nested call sees the next
		// stage. For example, at state 1 it moves to 2, and retry then moves it to 3 and requests
		// the real IP.
		switch (state)
		{
		case 0: 
			state = 1;
			reportDeviceInfo();
			if(deviceInfo != null)
			{
				scanDevices();
			}
			break;
		case 1: 
			state = 2; 
			retry();
			break;
		case 2: 
			state = 3;
			requestRealIp();
			break;
		case 3: 
			state = 4;
			// This relies on fetchTask having been created at stage 2.
			fetchTask.cancel(true);
			fetchTask = null;
			sendRealIp();
			break;
		default:
			break;
		}

	}



	private void retry()
	{
		advanceState();
	}


	private void sendRealIp()
	{
		if(state == 4)
		{
			if(deviceInfo != null)
			{
				// context is cast to ReportSink, so the Context given to start must implement it.
				String str = deviceInfo.build().toJson().toString();
                ((ReportSink)context).report(str);
			}
		}
	}


	private void requestRealIp()
	{
        fetchTask = new RealIpFetchTask(this);

        baseUrl = MetoKnlpConfig.getInstance().getBaseUrl();
        StringBuffer urlSb = new StringBuffer(baseUrl);
        urlSb.append("/api/v2/realip");
        // The result is the configured base URL plus "/api/v2/realip".
        String urlStr = urlSb.toString();
		fetchTask.execute(new String[] {urlStr});
	}


	private void scanDevices()
	{
        DeviceScanner.scan(context, handler, 0);
	}


	private void reportDeviceInfo()
	{
		String appId = DeviceIdUtils.getAppId(context);
		String deviceId = DeviceIdUtils.getDeviceId(context, 2);
		String iccId = DeviceIdUtils.getDeviceId(context, 1);

		// If any ID is missing, the builder is left unfilled, but state has already moved to 1 and
		// the scan still runs.
		if(appId == null || deviceId == null || iccId == null || deviceInfo == null) return;

		deviceInfo
		.setModel(Build.MODEL)
		.setClientVersion(ClientInfo.getClientVersion())
		.setAppId(appId)
		.setDeviceId(deviceId)
		.setIccId(iccId)
		.setNetworkType(listener.getNetworkType())
		.setNetworkName(listener.getNetworkName());
	}


	public void start(Context context) {
		this.context = context;
		listener = new NetworkStateListener(this);
		connectivityWatcher = new ConnectivityWatcher(context);
        connectivityWatcher.start();
		connectivityWatcher.setListener(listener);
    }

    public void stop() {
		if (connectivityWatcher != null) {
			connectivityWatcher.stop();
			connectivityWatcher.release();
			connectivityWatcher = null;
		}
		listener = null;
	}

	public void pause(){
		if(connectivityWatcher != null){
			connectivityWatcher.pause();
		}
	}


	private void handleRealIpResult(HashMap map)
	{

		// The map is keyed by identifiers. A MAC key matching this device sets its own-device
		// value. This device's own ID is removed, and the remaining values become neighbors. The
		// state advances only when at least one neighbor remains.
		if(map == null) return;

		String mac = DeviceIdUtils.getMac(context);
		
		if(deviceInfo != null && mac != null)
		{
			deviceInfo.setMac(mac);

			if(map.containsKey(mac))
			{
				deviceInfo.setOwnDevice((String) map.get(mac));
			}
		}
		
		String deviceId = DeviceIdUtils.getOwnDeviceId(context);
		if(deviceId != null && map.containsKey(deviceId))
		{
			map.remove(deviceId);
		}

		if(deviceInfo != null && map.size() > 0)
		{
			deviceInfo.setNeighbors(new ArrayList(map.values()));
			advanceState();
		}
	}

}
