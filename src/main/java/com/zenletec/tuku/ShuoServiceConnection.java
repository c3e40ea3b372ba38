/*
 * Adapts Android's binding callbacks for ShuoService. On connect it unwraps the MsgBinder to the
 * service instance, keeps it for getService(), and passes it to the optional listener. On
 * disconnect it clears the stored instance and notifies the listener.
 */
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
    private OnConnectListener mListener;
    
    public ShuoServiceConnection(OnConnectListener listener)
    {
    	mListener = listener;
    }
    
	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// Cleared before notifying, so onDisConnect receives null.
		msgService = null;		
		if(mListener != null )
			mListener.onDisConnect(msgService);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// The cast holds only for a binder returned by ShuoService.onBind in the same process.
		msgService = ((ShuoService.MsgBinder)service).getService();
		if(mListener != null )
			mListener.onConnect(msgService);
	}
	public ShuoService getService()
	{
		return msgService;
	}

}
