/*
 * Told of a cache status change for the URI being fetched.
 */
package com.velvino.lgumonaltumahina;

interface StatusListener {
    void onStatusChange(String fromUri, CacheItem.Status status);
}
