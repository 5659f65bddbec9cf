package com.bradania.android.sdk.Helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.bradania.android.sdk.BroadcastReceivers.GeofenceBroadcastReceiver;
import com.bradania.android.sdk.data.LocationSnapshot;
import com.bradania.android.sdk.network.SettingsStore;

public class GeofenceManager {

    // Main area geofence radius in meters
    public static final float GEOFENCE_RADIUS = (float) (Math.sqrt(2.0) * 50.0);

    GeofencingClient geofencingClient;
    Context context;
    PendingIntent pendingIntent = null;
    LocationTracker locationProvider = null;
    Gson gson;

    public GeofenceManager(Context ctx) {
        context = ctx.getApplicationContext();
        gson = new Gson();
    }

    public void registerGeofences() {
        geofencingClient = LocationServices.getGeofencingClient(context);
        requestLocationAndRegister();
    }

    public void updateGeofences(Location l) {
        if (l == null) {
            registerGeofences();
            return;
        }
        geofencingClient = LocationServices.getGeofencingClient(context);
        if (getStoredLocation() == null) {
            addBigAreaGeofence(l);
        }
        addMainAreaGeofence(l);
    }

    public void registerBigAreaGeofence(Location location) {
        geofencingClient = LocationServices.getGeofencingClient(context);
        addBigAreaGeofence(location);
    }

    private void requestLocationAndRegister() {
        if (locationProvider == null) {
            locationProvider = new LocationTracker(context);
        }
        locationProvider.requestLocation(new LocationTracker.LocationResultListener() {
            @Override
            public void onLocationFound(Location location) {
                if (location != null) {
                    addMainAreaGeofence(location);
                    if (getStoredLocation() == null) {
                        addBigAreaGeofence(location);
                    }
                }
            }
        });
    }

    private void addBigAreaGeofence(final Location location) {
        Geofence g = buildGeofence(location, 100000.0f, "BigArea");
        geofencingClient.addGeofences(buildGeofencingRequest(g), getGeofencePendingIntent())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    public void onAdded(Void aVoid) {
                        storeBigAreaLocation(location);
                    }
                    @Override
                    public void onSuccess(Void aVoid) {
                        onAdded(aVoid);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    public void onFailure(Exception e) { }
                });
    }

    private void addMainAreaGeofence(final Location location) {
        try {
            String raw = SettingsStore.getInstance(context).getMainAreaLocation();
            if (raw != null) {
                Location l = gson.fromJson(raw, LocationSnapshot.class).toLocation();
                long[] offsetMeters = ProbeHelper.latLngToMeters(l.getLatitude(), l.getLongitude(), location.getLatitude(), location.getLongitude());
                boolean xNeg = offsetMeters[0] < 0;
                boolean yNeg = offsetMeters[1] < 0;
                // Round each offset to the nearest 100 m cell
                offsetMeters[0] = Math.abs(offsetMeters[0]) + 50;
                offsetMeters[1] = Math.abs(offsetMeters[1]) + 50;
                if (xNeg) {
                    offsetMeters[0] *= -1;
                }
                if (yNeg) {
                    offsetMeters[1] *= -1;
                }
                int xM = (int)(offsetMeters[0] / 100L);
                int yM = (int)(offsetMeters[1] / 100L);
                double[] newLoc = ProbeHelper.offsetLatLng(l.getLatitude(), l.getLongitude(), xM*100, yM*100);
                location.setLatitude(newLoc[0]);
                location.setLongitude(newLoc[1]);
            }
            Geofence g = buildGeofence(location, GEOFENCE_RADIUS, "MainArea");
            geofencingClient.addGeofences(buildGeofencingRequest(g), getGeofencePendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        public void onAdded(Void aVoid) {
                            storeLocation(location);
                        }
                        @Override
                        public void onSuccess(Void aVoid) {
                            onAdded(aVoid);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        public void onFailure(Exception e) { }
                    });
        } catch (Exception e) { }
    }

    private void storeLocation(Location location) {
        SettingsStore store = SettingsStore.getInstance(context);
        final LocationSnapshot ls = LocationSnapshot.fromLocation(location);

        if (store.getMainAreaLocation() == null) {
            store.setInitialMainAreaLocation(gson.toJson(ls));
        }

        store.setMainAreaLocation(gson.toJson(ls));
        onLocationStored(store, ls);
    }

    private void storeBigAreaLocation(Location location) {
        SettingsStore store = SettingsStore.getInstance(context);
        LocationSnapshot ls = LocationSnapshot.fromLocation(location);
        store.setBigAreaLocation(gson.toJson(ls));
    }

    private void onLocationStored(SettingsStore store, LocationSnapshot location) {

    }

    public Location getStoredLocation() {
        String raw = SettingsStore.getInstance(context).getBigAreaLocation();
        if (raw != null) {
            return gson.fromJson(raw, LocationSnapshot.class).toLocation();
        }
        return null;
    }

    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return pendingIntent;
    }

    private GeofencingRequest buildGeofencingRequest(Geofence geofence) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofence(geofence);
        return builder.build();
    }

    private Geofence buildGeofence(final Location location, float radius, String id) {
        // Build the geofence.
        return new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(location.getLatitude(), location.getLongitude(), radius)
                .setNotificationResponsiveness(5000)
                .setExpirationDuration(-1)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                .setLoiteringDelay(3 * 60 * 1000)
                .build();
    }

    public boolean isWithinRadius(Context ctx, Location l) {
        boolean result = false;

        String raw = SettingsStore.getInstance(ctx).getBigAreaLocation();
        if (raw == null || l == null || ctx == null) {
            return result;
        }
        Gson gson = new Gson();
        Location geofenceLocation = gson.fromJson(raw, LocationSnapshot.class).toLocation();
        int radius = 100000;
        float dist[] = new float[3];
        Location.distanceBetween(
                l.getLatitude(),
                l.getLongitude(),
                geofenceLocation.getLatitude(),
                geofenceLocation.getLongitude(),
                dist);
        if (dist[0] < radius) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }
}
