/*
 * A service with no binding interface: onBind always returns null.
 */
package com.teltebex.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TeltebexService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
