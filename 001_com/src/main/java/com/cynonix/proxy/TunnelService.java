/*
 * Updates each given session through the shared static invocator, returning per-session object
 * counts in input order and logging them together.
 */
package com.cynonix.proxy;

public class TunnelService 
{
	/**
	 * Must be assigned before updateSessions runs, since it is dereferenced there.
	 */
	public static Invocator invocator = null;
	
	public static int[] updateSessions( long[] sessionIds )
	{
		int[] objCounts = new int[sessionIds.length];
		String msg = "[TunnelService, updateSessions]: Sessions: ";
		for (int s=0; s < sessionIds.length; s++)
		{
			objCounts[s] = invocator.updateSession( sessionIds[s] );
			msg = msg + "ses:" + sessionIds[s] + ", objs:" + objCounts[s] + ";  ";
		}
		Log.debug( msg );
		return objCounts;
	}

}
