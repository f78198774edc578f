/*
 * Sends an in-process "location_provider_changed" broadcast through the app context from Utils
 * each time this receiver fires. It queries the location service's network provider first, so
 * local listeners can react to provider changes.
 */
package org.belrito.iris.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import org.belrito.iris.util.Utils;

public class LocationUpdateReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    LocationManager mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    LocalBroadcastManager.getInstance(Utils.getContext()).sendBroadcast(new Intent("location_provider_changed"));
  }
}
