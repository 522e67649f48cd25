/* SKELETON stand-in (stubs/) for the FLV packet sink: to be written (issue 7). */
package net.yrom.screenrecorder.rtmp;

public interface RESFlvDataCollecter {

    void collect(RESFlvData flvData, int type);
}
