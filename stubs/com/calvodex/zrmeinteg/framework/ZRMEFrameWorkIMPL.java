package com.calvodex.zrmeinteg.framework;

public interface ZRMEFrameWorkIMPL {
    void updateforAA(String a0, String a1, String a2, String a3, String a4, String a5);
}
