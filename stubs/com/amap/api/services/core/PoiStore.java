/*
 * Part of the stand-in for AMap's search SDK (com.amap.api.services; the served jar answers only from AMap's
 * servers): the places the stand-in searches, read from pois.tsv beside this file (one place a line: name,
 * latitude, longitude (GCJ-02), province, city, district, address, city code; tab-separated).
 */
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class PoiStore {
    private static List<PoiItem> all;

    private PoiStore() {
    }

    private static synchronized List<PoiItem> all() {
        if (all == null) {
            List<PoiItem> items = new ArrayList<>();
            try (InputStream in = PoiStore.class.getResourceAsStream("pois.tsv");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] f = line.split("\t");
                    if (f.length < 8 || line.startsWith("#")) continue;
                    items.add(new PoiItem(f[0], new LatLonPoint(Double.parseDouble(f[1]), Double.parseDouble(f[2])),
                            f[3], f[4], f[5], f[6], f[7]));
                }
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("pois.tsv unreadable", e);
            }
            all = items;
        }
        return all;
    }

    /**
     * Places whose name or address holds the keyword (all for an empty one). The city (a name or code) is a
     * preference, not a limit, as in the SDK without setCityLimit: its places come first.
     */
    public static List<PoiItem> byKeyword(String keyword, String city) {
        String key = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        List<PoiItem> inCity = new ArrayList<>();
        List<PoiItem> elsewhere = new ArrayList<>();
        for (PoiItem item : all()) {
            if (item.getTitle().toLowerCase(Locale.ROOT).contains(key)
                    || item.getSnippet().toLowerCase(Locale.ROOT).contains(key)) {
                boolean preferred = city != null && !city.isEmpty()
                        && (city.equals(item.cityCode) || item.getCityName().contains(city));
                (preferred ? inCity : elsewhere).add(item);
            }
        }
        inCity.addAll(elsewhere);
        return inCity;
    }

    /** Places within radius metres of the point, nearest first. */
    public static List<PoiItem> near(final LatLonPoint point, float radius) {
        List<PoiItem> found = new ArrayList<>();
        for (PoiItem item : all()) {
            if (point.distanceTo(item.getLatLonPoint()) <= radius) found.add(item);
        }
        Collections.sort(found, new Comparator<PoiItem>() {
            @Override
            public int compare(PoiItem a, PoiItem b) {
                return Double.compare(point.distanceTo(a.getLatLonPoint()), point.distanceTo(b.getLatLonPoint()));
            }
        });
        return found;
    }

    public static String cityCode(PoiItem item) {
        return item.cityCode;
    }
}
