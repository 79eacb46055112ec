/*
 * Declares only a static logger for its own class and nothing else.
 */
package com.welsalia.fahrradwettbewerb.library;

import com.welsalia.fahrradwettbewerb.library.util.Logger;

public class FixWebViewCrashAspect {

	
	private static Logger logger = Logger.getLogger(FixWebViewCrashAspect.class); 

}
