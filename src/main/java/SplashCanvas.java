/*
 * Full-screen splash that shows a fixed number of images in turn on its own thread, each for its
 * own duration, then makes a given screen current. addFrame fills the image and duration slots,
 * startSplash starts the loop, and any key skips ahead one frame; while the canvas is hidden the
 * handover waits on the last frame.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends FullCanvas implements Runnable {
    long startTime;
    int[] durations;
    boolean finished;
    static Snood2 app;
    Image[] images;
    Thread thread;
    /**
     * Set by any key and cleared once the frame advances.
     */
    boolean skipRequested;
    /**
     * True while hidden; the handover to nextScreen waits until the canvas is shown again.
     */
    boolean paused;
    int frameIndex;
    int nFrames;
    Displayable nextScreen;

    public SplashCanvas(Snood2 midlet, int nFrames, Displayable next) {
        SplashCanvas.app = midlet;
        this.nFrames = nFrames;
        images = new Image[nFrames];
        durations = new int[nFrames];
        frameIndex = 0;
        nextScreen = next;
        finished = false;
        skipRequested = false;
        paused = false;
    }

    /**
     * A failed image load leaves the slot null, and paint then draws only the background for that
     * frame.
     */
    public final void addFrame(String imagePath, int index, int duration) {
        durations[index] = duration;
        try {
            images[index] = Image.createImage(imagePath);
        } catch (Exception e) {
        }
    }
    
    public final void run() {
        startTime = System.currentTimeMillis();
        frameIndex = 0;
        while (!finished) {
            if (frameIndex < nFrames) {
                repaint();
            }
            // Every 100 ms the frame advances when its time is up or a key was pressed, restarting
            // the clock. Past the last frame the index is held there; if hidden, the check repeats
            // after another full duration or key press.
            if (System.currentTimeMillis() - startTime >= durations[frameIndex] || skipRequested) {
                frameIndex++;
                startTime = System.currentTimeMillis();
                if (frameIndex == nFrames) {
                    frameIndex = nFrames - 1;
                    if (!paused) {
                        Display.getDisplay(app).setCurrent(nextScreen);
                        finished = true;
                    }
                }
                skipRequested = false;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }

    public final void startSplash() {
        finished = false;
        thread = new Thread(this);
        thread.start();
    }

    public final void paint(Graphics g) {
        // Frame 2 gets a black background, the others white.
        if (frameIndex == 2) {
            g.setColor(0x000000);
        } else {
            g.setColor(0xFFFFFF);
        }
        g.fillRect(0, 0, getWidth(), getHeight());
        if (!finished && images[frameIndex] != null) {
            g.drawImage(images[frameIndex], (getWidth() / 2), (getHeight() / 2), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void keyPressed(int keyCode) {
        skipRequested = true;
    }

    public final void hideNotify() {
        paused = true;
    }

    public final void showNotify() {
        paused = false;
    }
}
