package com.zenletec.tuku;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ShuoServiceConnection implements ServiceConnection
{
	public interface OnConnectListener
	{
		void onConnect(ShuoService service);
		void onDisConnect(ShuoService service);
	}
    private ShuoService msgService;
    private OnConnectListener mOnConnected;
    
    public ShuoServiceConnection(OnConnectListener onConnected)
    {
    	mOnConnected = onConnected;
    }
    
	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		msgService = null;		
		if(mOnConnected != null )
			mOnConnected.onDisConnect(msgService);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		msgService = ((ShuoService.MsgBinder)service).getService();
		if(mOnConnected != null )
			mOnConnected.onConnect(msgService);
	}
	public ShuoService getService()
	{
		return msgService;
	}

}
