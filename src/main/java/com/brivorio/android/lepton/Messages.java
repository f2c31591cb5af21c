/*
 * Holds one shared, reassignable text asking users to wait during an update.
 */
package com.brivorio.android.lepton;

public class Messages 
{
	public static String WAIT_MESSAGE = "Please wait while we update";
}
