/* SKELETON stand-in (stubs/) for one FLV packet: to be written (issue 7). */
package net.yrom.screenrecorder.rtmp;

public class RESFlvData {
}
