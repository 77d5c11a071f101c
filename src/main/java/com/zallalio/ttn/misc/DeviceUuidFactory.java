package com.zallalio.ttn.misc;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A stable per-install device id. The first use creates a random UUID and keeps it in the
 * "device_id.xml" preferences; later uses read it back.
 */
public class DeviceUuidFactory {

    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";

    private final UUID uuid;

    public DeviceUuidFactory(Context context) {
        synchronized (DeviceUuidFactory.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            UUID stored = null;
            String id = prefs.getString(PREFS_DEVICE_ID, null);
            if (id != null) {
                try {
                    stored = UUID.fromString(id);
                } catch (IllegalArgumentException e) {
                    // an unreadable value is replaced below
                }
            }
            if (stored == null) {
                stored = UUID.randomUUID();
                // commit, so the id is on disk before any upload sends it
                prefs.edit().putString(PREFS_DEVICE_ID, stored.toString()).commit();
            }
            uuid = stored;
        }
    }

    /** The id kept for this install. */
    public UUID getDeviceUuid() {
        return uuid;
    }
}
