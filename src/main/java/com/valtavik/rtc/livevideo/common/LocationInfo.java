/*
 * Plain holder for a latitude, a longitude and an address, all in package-private fields.
 */
package com.valtavik.rtc.livevideo.common;

public class LocationInfo {
    double latitude;
    double longitude;
    String address;
}
