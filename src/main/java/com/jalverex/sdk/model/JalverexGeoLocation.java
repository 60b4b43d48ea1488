/*
 * Snapshots a device Location plus an optional reverse-geocoded Address, and turns them into a geo
 * event whose JSON data holds coordinates, place names, accuracy, speed and altitude.
 */
package com.jalverex.sdk.model;

import android.location.Address;
import android.location.Location;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexLog;

import org.json.JSONObject;

public class JalverexGeoLocation {
    private Location location;
    private String countryCode;
    private String countryName;
    private String region;
    private String city;
    private float accuracy;
    private double altitude;
    private float speed;

    /**
     * loc must be non-null, since its values are read at once. g may be null, which leaves all
     * four place fields null. The log joins the place fields directly, so absent ones print as
     * null.
     */
    public JalverexGeoLocation(Location loc, Address g) {
        this.location = loc;
        this.speed = loc.getSpeed();
        this.accuracy = loc.getAccuracy();
        this.altitude = loc.getAltitude();
        if (g != null) {
            this.countryCode = g.getCountryCode();
            this.countryName = g.getCountryName();
            this.region = g.getAdminArea();
            this.city = g.getLocality();
        }
        JalverexLog.VDLog("GeoLoc", this.countryCode + this.countryName + this.region + this.city);
    }

    public JalverexEvent getEvent() {
        JalverexEvent evt = new JalverexEvent();

        JSONObject data = new JSONObject();

        if (location != null) {
            JalverexUtils.putJSONDouble(data, "latitude", location.getLatitude());
        }
        if (location != null) {
            JalverexUtils.putJSONDouble(data, "longitude", location.getLongitude());
        }
        // Place keys are left out rather than written as null, so a missing address gives data
        // holding only the coordinates and the numeric keys.
        if (this.countryCode != null) {
            JalverexUtils.putJSONString(data, "country_code", this.countryCode);
        }
        if (this.countryName != null) {
            JalverexUtils.putJSONString(data, "country_name", this.countryName);
        }
        if (this.region != null) {
            JalverexUtils.putJSONString(data, "region", this.region);
        }
        if (this.city != null) {
            JalverexUtils.putJSONString(data, "city", this.city);
        }
        // These three keys are always written; the float accuracy and speed are widened to double.
        JalverexUtils.putJSONDouble(data, "accuracy", this.accuracy);
        JalverexUtils.putJSONDouble(data, "speed", this.speed);
        JalverexUtils.putJSONDouble(data, "altitude", this.altitude);

        evt.eventName = "geo";
        evt.eventData = data;

        return evt;
    }

    public Location getLocation() {
        return this.location;
    }
}
