// Stand-in for Google Play services' GeofencingClient. The Play services app that watches the device's
// position against the geofences is missing on these machines, so this client keeps the geofences and their
// PendingIntent (per application, a geofence replacing the one with the same request id), and
// deliverLocation(location) does the watching for one fix: it works out which geofences the device entered,
// left or dwelt in, and sends each PendingIntent an Intent that GeofencingEvent.fromIntent reads back.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class GeofencingClient {
    private static final Map<Context, Map<String, Watched>> REGISTERED = new WeakHashMap<>();

    private final Context context;

    private static final class Watched {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final long expiresAt;
        Boolean inside;   // null until the first fix
        long enteredAt;
        boolean dwellSent;

        Watched(Geofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            expiresAt = geofence.expirationDuration < 0 ? Long.MAX_VALUE
                    : SystemClock.elapsedRealtime() + geofence.expirationDuration;
        }
    }

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private Map<String, Watched> registered() {
        Map<String, Watched> map = REGISTERED.get(context);
        if (map == null) {
            map = new LinkedHashMap<>();
            REGISTERED.put(context, map);
        }
        return map;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (REGISTERED) {
            for (Geofence g : request.geofences) {
                registered().put(g.getRequestId(), new Watched(g, pendingIntent));
            }
        }
        return Task.forResult(null);
    }

    /**
     * The device is at this location (its time is the time of the fix): sends ENTER for the geofences it is
     * now inside and was not, EXIT for those it left, and DWELL once it has stayed inside for the loitering
     * delay, each only if the geofence asked for that transition. Returns the number of Intents sent.
     */
    public int deliverLocation(Location location) {
        Map<PendingIntent, Map<Integer, ArrayList<Geofence>>> events = new LinkedHashMap<>();
        synchronized (REGISTERED) {
            Iterator<Watched> it = registered().values().iterator();
            while (it.hasNext()) {
                Watched w = it.next();
                if (SystemClock.elapsedRealtime() > w.expiresAt) {
                    it.remove();
                    continue;
                }
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        w.geofence.latitude, w.geofence.longitude, distance);
                boolean inside = distance[0] <= w.geofence.radius;
                int transition = 0;
                if (inside && !Boolean.TRUE.equals(w.inside)) {
                    transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                    w.enteredAt = location.getTime();
                    w.dwellSent = false;
                } else if (!inside && Boolean.TRUE.equals(w.inside)) {
                    transition = Geofence.GEOFENCE_TRANSITION_EXIT;
                } else if (inside && !w.dwellSent && location.getTime() - w.enteredAt >= w.geofence.loiteringDelay) {
                    transition = Geofence.GEOFENCE_TRANSITION_DWELL;
                    w.dwellSent = true;
                }
                w.inside = inside;
                if ((w.geofence.transitionTypes & transition) != 0) {
                    Map<Integer, ArrayList<Geofence>> byTransition = events.get(w.pendingIntent);
                    if (byTransition == null) {
                        byTransition = new LinkedHashMap<>();
                        events.put(w.pendingIntent, byTransition);
                    }
                    if (!byTransition.containsKey(transition)) {
                        byTransition.put(transition, new ArrayList<Geofence>());
                    }
                    byTransition.get(transition).add(w.geofence);
                }
            }
        }
        int sent = 0;
        for (Map.Entry<PendingIntent, Map<Integer, ArrayList<Geofence>>> e : events.entrySet()) {
            for (Map.Entry<Integer, ArrayList<Geofence>> t : e.getValue().entrySet()) {
                Intent fillIn = new Intent()
                        .putExtra(GeofencingEvent.EXTRA_TRANSITION, t.getKey().intValue())
                        .putExtra(GeofencingEvent.EXTRA_GEOFENCES, t.getValue())
                        .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
                try {
                    e.getKey().send(context, 0, fillIn);
                    sent++;
                } catch (PendingIntent.CanceledException canceled) {
                    synchronized (REGISTERED) {
                        registered().values().removeIf(w -> w.pendingIntent.equals(e.getKey()));
                    }
                }
            }
        }
        return sent;
    }
}
