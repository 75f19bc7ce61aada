/*
 * Stand-in for AMap's search SDK (com.amap.api.services): the answer to an address-to-point search, which the
 * stand-in never runs (no caller asks for one).
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
