/*
 * Stand-in (stubs/) for one FLV packet of the screen recorder. The app only passes packets on, so
 * it holds nothing.
 */
package net.yrom.screenrecorder.rtmp;

public class RESFlvData {
}
