/*
 * Builds a Services tree from a parsed JSON map: url becomes text through toString, and each map
 * in a services list becomes a nested Services built the same way.
 */
package com.melridex.client.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The cluster's server list, {"services": [{"url": "http://host:port"}, ...]}; each item is a
 * Services with its url.
 */
public class Services {
    public String url;
    public List<Services> services;

    @SuppressWarnings("unchecked")
    public Services(Map<String, Object> map) {
        Object u = map.get("url");
        url = u == null ? null : u.toString();
        Object list = map.get("services");
        // A missing or non-list services entry leaves the field null rather than empty; non-map
        // items are skipped.
        if (list instanceof List) {
            services = new ArrayList<Services>();
            for (Object item : (List<Object>) list) {
                if (item instanceof Map) {
                    services.add(new Services((Map<String, Object>) item));
                }
            }
        }
    }
}
