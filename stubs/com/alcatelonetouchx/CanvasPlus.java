/*
 * Stand-in for the handset maker's canvas extension, which no registry serves. It holds only the
 * members GameScreen calls through its cast; GameScreen implements it with the MIDP Canvas methods.
 */
package com.alcatelonetouchx;

public interface CanvasPlus {

    int getGameAction(int keyCode);

    void repaint();

    void serviceRepaints();
}
