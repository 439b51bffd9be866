// Stand-in for Google Play services' CurrentLocationRequest: the settings that the stand-in
// FusedLocationProviderClient beside it reads.
package com.google.android.gms.location;

public final class CurrentLocationRequest {

  int priority;
  long maxUpdateAgeMillis;
  long durationMillis;

  public static final class Builder {

    private final CurrentLocationRequest request = new CurrentLocationRequest();

    public Builder setPriority(int priority) {
      request.priority = priority;
      return this;
    }

    /** LocationManager has no granularity: the provider that the priority picks sets it. */
    public Builder setGranularity(int granularity) {
      return this;
    }

    public Builder setMaxUpdateAgeMillis(long maxUpdateAgeMillis) {
      request.maxUpdateAgeMillis = maxUpdateAgeMillis;
      return this;
    }

    public Builder setDurationMillis(long durationMillis) {
      request.durationMillis = durationMillis;
      return this;
    }

    public CurrentLocationRequest build() {
      // Returns the builder's own object, so later setter calls alter it; Play services builds a
      // new request on each build.
      return request;
    }
  }
}
