/*
 * Carries one camera's data from the list screen to the camera screen: the id is fixed when the
 * object is built, and every other field keeps Java's default, null for references and 0 for
 * numbers, until its setter is called. A reader therefore cannot assume that a name, URL or date
 * is present unless the code that built the object set it. Being Serializable, the whole object,
 * Date included, can be written into an Intent extra and read back on the other screen.
 */
package com.briralor.panomax.Model;

import java.io.Serializable;
import java.util.Date;

/**
 * One camera of the list, built from the camera-list API's JSON; Serializable so that it can travel
 * to the camera screen in an Intent extra.
 */
public class CameraInstance implements Serializable {

    /**
     * The only field that a constructor sets, and it has no setter, so a camera's id cannot change
     * once the object exists.
     */
    private final int cameraId;
    private String name;
    private String frontentryUrl;
    private String publicUrl;
    private String panoUrl;
    private int panoWidth;
    private int panoHeight;
    private float lat;
    private float lon;
    /**
     * Like every numeric field here, this reads 0 when it was never set, which looks the same as a
     * real 0.
     */
    private float distance;
    private Date firstPanoDate;
    private int elevation;
    private String countryCode;

    public CameraInstance(int cameraId) {
        this.cameraId = cameraId;
    }

    public int getCameraId() {
        return cameraId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFrontentryUrl() {
        return frontentryUrl;
    }

    public void setFrontentryUrl(String frontentryUrl) {
        this.frontentryUrl = frontentryUrl;
    }

    public void setPublicUrl(String publicUrl) {
        this.publicUrl = publicUrl;
    }

    public String getPanoUrl() {
        return panoUrl;
    }

    public void setPanoUrl(String panoUrl) {
        this.panoUrl = panoUrl;
    }

    public int getPanoWidth() {
        return panoWidth;
    }

    public void setPanoWidth(int panoWidth) {
        this.panoWidth = panoWidth;
    }

    public int getPanoHeight() {
        return panoHeight;
    }

    public void setPanoHeight(int panoHeight) {
        this.panoHeight = panoHeight;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLon() {
        return lon;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public Date getFirstPanoDate() {
        return firstPanoDate;
    }

    public void setFirstPanoDate(Date firstPanoDate) {
        this.firstPanoDate = firstPanoDate;
    }

    public int getElevation() {
        return elevation;
    }

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
