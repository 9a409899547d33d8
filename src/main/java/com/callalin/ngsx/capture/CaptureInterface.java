package com.callalin.ngsx.capture;

/**
 * 캡처 인터페이스. NgsX passes it to the native init and calls Capture for the game. It is given no
 * view to draw, so Capture takes no picture and returns CAPTURE_FAIL.
 */
public class CaptureInterface {
    public static final int CAPTURE_FAIL = -1;

    public int Capture() {
        return CAPTURE_FAIL;
    }
}
