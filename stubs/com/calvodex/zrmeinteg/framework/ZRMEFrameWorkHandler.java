package com.calvodex.zrmeinteg.framework;

public class ZRMEFrameWorkHandler {
    public static com.calvodex.zrmeinteg.framework.ZRMEFrameWorkIMPL getZRMEFrameWorkIMPL() { throw new UnsupportedOperationException(); }
}
