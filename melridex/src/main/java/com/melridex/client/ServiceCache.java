/*
 * Keeps one process-wide record of the API servers from the cluster lookup, a success flag and an
 * error counter. Every accessor is synchronized on the single instance, so a reader never sees
 * another thread's update half done. The list is replaced whole and never merged; a null list
 * makes getApiService return null.
 */
package com.melridex.client;

import java.util.List;

import com.melridex.client.bean.Services;

/**
 * Remembers the API servers the cluster lookup returned, and how often that lookup failed.
 */
public class ServiceCache {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final ServiceCache INSTANCE = new ServiceCache();

    private List<Services> serviceList;
    private boolean hasSuccessCluster = true;
    private int errorRequestCount = 0;

    public static ServiceCache getInstance() {
        return INSTANCE;
    }

    /** The first listed server's URL, or null when none is known. */
    public synchronized String getApiService() {
        if (serviceList != null) {
            for (Services s : serviceList) {
                // Entries with a null or empty url are skipped, so the first usable address wins.
                if (s.url != null && s.url.length() > 0) {
                    return s.url;
                }
            }
        }
        return null;
    }

    public synchronized void setServiceList(List<Services> serviceList) {
        this.serviceList = serviceList;
    }

    public synchronized boolean isHasSuccessCluster() {
        return hasSuccessCluster;
    }

    public synchronized void setHasSuccessCluster(boolean hasSuccessCluster) {
        this.hasSuccessCluster = hasSuccessCluster;
    }

    public synchronized Integer getErrorRequestCount() {
        return errorRequestCount;
    }

    public synchronized void setErrorRequestCount(int errorRequestCount) {
        this.errorRequestCount = errorRequestCount;
    }
}
