/*
 * Holds one synchronized map keyed by String; iterating it still needs a lock on the map itself.
 */
package com.calrilor.safernet.tools.saved;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SavedRequests
{
	public SavedRequests()
	{
		requests = new HashMap<>();
		requests = Collections.synchronizedMap( requests );
	}
	public Map<String, Object> requests;
}
