package com.telvevel.msigdragondashboard;

/**
 * Callbacks for connection success, failure and received text.
 */
public interface ConnectionHandler 
{
	// used to detect whether the connection is established or not
	// can set a flag showing success
	public void didConnect();
	
	// used to detect whether the connection is failed
	// may not necessary
	public void didDisconnect(Exception e);
	
	// received data from server and handle it
	public void didReceiveData(final String recvStr);
}
