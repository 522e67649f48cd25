/* Stand-in (stubs/) for the screen recorder's FLV packet sink, which the app implements. */
package net.yrom.screenrecorder.rtmp;

public interface RESFlvDataCollecter {

    void collect(RESFlvData flvData, int type);
}
