// Stand-in for Google Play services' FusedLocationProviderClient, which needs the Play services
// app: it hands each request on to android.location.LocationManager.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

  private final Context context;
  private final LocationManager manager;

  FusedLocationProviderClient(Context context) {
    this.context = context;
    this.manager = context.getSystemService(LocationManager.class);
  }

  /**
   * A last fix no older than the request's max update age at once, else the next new fix, or null
   * when the request's duration runs out first.
   */
  public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) {
    checkPermission();
    // Only priorities 100 and 105 pick the GPS and passive providers, and any other value goes to
    // the network provider, while Play services fuses all sources.
    String provider = request.priority == 100 ? LocationManager.GPS_PROVIDER
      : request.priority == 105 ? LocationManager.PASSIVE_PROVIDER : LocationManager.NETWORK_PROVIDER;
    TaskCompletionSource<Location> source = new TaskCompletionSource<>(token);
    Location last = manager.getLastKnownLocation(provider);
    if (last != null && last.getElapsedRealtimeAgeMillis() <= request.maxUpdateAgeMillis) {
      source.trySetResult(last);
      return source.getTask();
    }
    NextFix fix = new NextFix(source);
    manager.requestLocationUpdates(provider, 0L, 0f, fix, Looper.getMainLooper());
    fix.handler.postDelayed(fix, request.durationMillis);
    token.onCanceledRequested(fix);
    return source.getTask();
  }

  /** The most recent fix of any provider, or null. */
  public Task<Location> getLastLocation() {
    checkPermission();
    Location newest = null;
    // Takes the newest of the per-provider last fixes by elapsed realtime, while Play services
    // returns its own fused last location.
    for (String provider : manager.getAllProviders()) {
      Location location = manager.getLastKnownLocation(provider);
      if (location != null && (newest == null || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
        newest = location;
      }
    }
    return Tasks.forResult(newest);
  }

  private void checkPermission() {
    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
      && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("Neither location permission is granted");
    }
  }

  /** Waits for one fix: the fix, the duration running out (null) or the cancellation ends it. */
  private final class NextFix implements LocationListener, Runnable, OnTokenCanceledListener {

    final TaskCompletionSource<Location> source;
    final Handler handler = new Handler(Looper.getMainLooper());

    NextFix(TaskCompletionSource<Location> source) {
      this.source = source;
    }

    @Override
    public void onLocationChanged(Location location) {
      onCanceled();
      source.trySetResult(location);
    }

    @Override
    public void run() {
      onLocationChanged((Location) null);
    }

    @Override
    public void onCanceled() {
      manager.removeUpdates(this);
      handler.removeCallbacks(this);
    }
  }
}
