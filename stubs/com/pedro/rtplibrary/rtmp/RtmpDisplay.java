// Stand-in for the RTMP library's RTMP screen streamer (the library is not served).
package com.pedro.rtplibrary.rtmp;

import android.content.Context;

import com.pedro.rtplibrary.base.DisplayBase;

import net.ossrs.rtmp.ConnectCheckerRtmp;

public class RtmpDisplay extends DisplayBase {
    /**
     * useOpengl is ignored here. In the library it chooses the OpenGL rendering path.
     */
    public RtmpDisplay(Context context, boolean useOpengl, ConnectCheckerRtmp checker) {
        super(context, checker);
    }
}
