// Stand-in for the ScalableVideoView library's ScalableType (the library is not served by Maven Central).
package com.yqritc.scalablevideoview;

public enum ScalableType {
    CENTER_INSIDE
}
