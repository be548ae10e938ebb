/*
 * Geocodes free-text queries and coordinate pairs for a page running in a WebView, and hands
 * results back as a JSON array by evaluating a JavaScript callback on the UI thread. Only one
 * forward lookup runs at a time: a request that arrives while one is busy waits in a single
 * pending slot, and finish starts it once the current job reports. Every lookup races the geocoder
 * against a six-second timer, and an AtomicBoolean lets only the first finisher report, so a
 * timeout yields an empty array. API 33+ uses the listener-based geocoder, while older versions
 * run the blocking call on the single-thread legacy executor.
 */
package uy.dalmebex.app;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.webkit.WebView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class AddressLookup implements AutoCloseable {
    private final Activity activity;
    private final WebView web;
    private final ExecutorService legacy = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds only the newest request that arrived while busy, so a waiting request is replaced
     * rather than queued.
     */
    private Job pending;
    /**
     * True from the start of a job until finish finds no pending job, and always read and written
     * under this object's monitor.
     */
    private boolean busy;
    private boolean closed;

    AddressLookup(Activity activity, WebView web) {
        this.activity = activity; this.web = web;
    }

    synchronized void request(String id, String query, int limit) {
        // Bad input is dropped without a callback: the id must be 1 to 60 letters, digits,
        // underscores or hyphens, and the query must have at least 3 characters once trimmed and
        // at most 300 raw.
        if (closed || id == null || !id.matches("[A-Za-z0-9_-]{1,60}") || query == null || query.trim().length() < 3 || query.length() > 300) return;
        // Clamps limit to 1..8, so 0 becomes 1 and 20 becomes 8.
        Job job = new Job(id, query.trim(), Math.max(1, Math.min(limit, 8)));
        boolean schedule;
        synchronized (this) {
            // If requests A, B and C arrive in quick succession, A starts, B becomes pending, then
            // C replaces B, so only A and C ever report.
            if (busy) { pending = job; schedule = false; } else { busy = true; schedule = true; }
        }
        if (schedule) start(job);
    }


    /**
     * Reverse lookups skip the busy/pending queue, so each call runs independently with its own
     * done flag.
     */
    void reverse(String id, double latitude, double longitude, String wantedCountry) {
        if (closed || id == null || !id.matches("[A-Za-z0-9_-]{1,60}")
                || !Double.isFinite(latitude) || Math.abs(latitude) > 90
                || !Double.isFinite(longitude) || Math.abs(longitude) > 180
                || wantedCountry == null || !wantedCountry.matches("(?i)UY|AR|CO|PE|VE")) return;
        AtomicBoolean done = new AtomicBoolean();
        Consumer<List<Address>> finish = found -> {
            // Whichever of the timer, the geocoder result or the error path arrives first reports,
            // and later calls return here.
            if (!done.compareAndSet(false, true)) return;
            JSONArray results = new JSONArray();
            if (found != null) for (Address a : found) {
                // An address is kept only if it is in the wanted country, has coordinates within
                // 250 m of the requested point, a first address line and a thoroughfare.
                if (a == null || !wantedCountry.equalsIgnoreCase(a.getCountryCode())) continue;
                float[] meters = new float[1];
                if (!a.hasLatitude() || !a.hasLongitude()) continue;
                Location.distanceBetween(latitude, longitude, a.getLatitude(), a.getLongitude(), meters);
                if (meters[0] > 250) continue;
                String label = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
                if (label == null || label.trim().isEmpty() || a.getThoroughfare() == null) continue;
                // Each entry carries the requested latitude and longitude, not the address's own
                // coordinates.
                try { results.put(new JSONObject().put("label", label.trim()).put("lat", latitude).put("lon", longitude)); } catch (Exception ignored) {}
            }
            // JSONObject.quote turns the id into a JavaScript string literal, and the callback
            // runs only if the page defines it.
            String script = "window.FRPReverseAddressResults&&window.FRPReverseAddressResults(" + JSONObject.quote(id) + "," + results.toString() + ");";
            // evaluateJavascript must run on the UI thread, and it is skipped once this object is
            // closed or the activity is finishing or destroyed.
            activity.runOnUiThread(() -> { if (!closed && !activity.isFinishing() && !activity.isDestroyed()) web.evaluateJavascript(script, null); });
        };
        try {
            // The timeout is armed before the geocoder starts, so a geocoder that never answers
            // still produces an empty result after 6 s.
            timers.schedule(() -> finish.accept(null), 6, TimeUnit.SECONDS);
            if (!Geocoder.isPresent()) { finish.accept(null); return; }
            Geocoder geocoder = new Geocoder(activity, new Locale("es", wantedCountry.toUpperCase(Locale.ROOT)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                geocoder.getFromLocation(latitude, longitude, 3, new Geocoder.GeocodeListener() {
                    @Override public void onGeocode(List<Address> found) { finish.accept(found); }
                    @Override public void onError(String message) { finish.accept(null); }
                });
            } else legacy.execute(() -> { try { finish.accept(geocoder.getFromLocation(latitude, longitude, 3)); } catch (Exception e) { finish.accept(null); } });
        } catch (Exception e) { finish.accept(null); }
    }

    /**
     * Picks the country from the query's suffix after lowercasing, so "Lima, PERÚ" gives PE, and a
     * query with no known suffix gives UY.
     */
    static String countryForQuery(String query) {
        String q = query.toLowerCase(Locale.ROOT);
        if (q.endsWith(", argentina")) return "AR";
        if (q.endsWith(", colombia")) return "CO";
        if (q.endsWith(", perú") || q.endsWith(", peru")) return "PE";
        if (q.endsWith(", venezuela")) return "VE";
        return "UY";
    }

    private void start(Job job) {
        try {
            synchronized (this) { if (closed) return; }
            // Same timeout race as in reverse, keyed on the job's own done flag.
            timers.schedule(() -> finish(job, null), 6, TimeUnit.SECONDS);
            if (!Geocoder.isPresent()) { finish(job, null); return; }
            Geocoder geocoder = new Geocoder(activity, new Locale("es", countryForQuery(job.query)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                geocoder.getFromLocationName(job.query, job.limit, new Geocoder.GeocodeListener() {
                    @Override public void onGeocode(List<Address> results) { finish(job, results); }
                    @Override public void onError(String error) { finish(job, null); }
                });
            } else legacy.execute(() -> {
                // On older versions the blocking call runs on the single legacy thread, so any
                // exception is reported as an empty result.
                try { finish(job, geocoder.getFromLocationName(job.query, job.limit)); } catch (Exception e) { finish(job, null); }
            });
        } catch (Exception e) { finish(job, null); }
    }

    private void finish(Job job, List<Address> results) {
        if (!job.done.compareAndSet(false, true)) return;
        JSONArray out = new JSONArray();
        if (results != null) for (Address a : results) {
            if (a == null || !a.hasLatitude() || !a.hasLongitude()) continue;
            // Addresses without a country code are kept, and those with one must match the country
            // inferred from the query.
            if (a.getCountryCode() != null && !countryForQuery(job.query).equalsIgnoreCase(a.getCountryCode())) continue;
            try {
                // The first address line becomes the label, with the query text as the fallback.
                String label = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : job.query;
                out.put(new JSONObject()
                        .put("label", label == null ? job.query : label)
                        .put("lat", a.getLatitude())
                        .put("lon", a.getLongitude()));
            } catch (Exception ignored) { }
        }
        String script = "window.FRPAddressResults&&window.FRPAddressResults("
                + JSONObject.quote(job.id) + "," + out.toString() + ");";
        activity.runOnUiThread(() -> {
            if (!closed && !activity.isFinishing() && !activity.isDestroyed())
                web.evaluateJavascript(script, null);
        });
        Job next;
        // After reporting, the pending job is taken, or busy is cleared if there is none. start
        // runs outside the lock.
        synchronized (this) {
            if (closed) return;
            next = pending;
            pending = null;
            if (next == null) busy = false;
        }
        if (next != null) start(next);
    }

    /**
     * shutdownNow interrupts the legacy worker and drops queued timers. Listener callbacks that
     * still arrive are not shown, because the UI-thread check reads closed.
     */
    @Override public synchronized void close() {
        closed = true;
        pending = null;
        legacy.shutdownNow();
        timers.shutdownNow();
    }

    private static final class Job {
        final String id, query; final int limit; final AtomicBoolean done = new AtomicBoolean();
        Job(String id, String query, int limit) { this.id = id; this.query = query; this.limit = limit; }
    }
}
