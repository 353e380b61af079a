/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the image drawing
 * with a manipulation that GameScreen calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /** Draws the image turned counter-clockwise by ROTATE_*, or mirrored by FLIP_HORIZONTAL. */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
