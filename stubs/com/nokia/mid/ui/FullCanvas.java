package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's own full screen canvas, which is not served anywhere: a MIDP Canvas
 * that asks the host for the whole screen.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Nokia's FullCanvas rejects addCommand; this doesn't.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
