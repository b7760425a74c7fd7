package com.tm.v.speedtest;

/**
 * The Class ResultMarker.
 */
class ResultMarker {

}
