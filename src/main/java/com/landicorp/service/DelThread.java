/*
 * Calls MisPos.deleteFile on its own thread, using the context stored in MisPos.thisContext.
 */
package com.landicorp.service;

public class DelThread extends Thread
{
	public void run()
	{
		MisPos.deleteFile(MisPos.thisContext);
	}
}
