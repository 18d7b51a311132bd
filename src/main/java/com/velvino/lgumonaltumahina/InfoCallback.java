/*
 * Receives a track's info; the implementations shown accept null.
 */
package com.velvino.lgumonaltumahina;

interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
