/*
 * Computes the bounding rectangle of bytes that changed between successive bitmaps of one size. It
 * holds two byte buffers of raw pixel data and alternates which one receives the newest frame. The
 * first frame, or any change in size or buffer length, reallocates both buffers and returns the
 * full bounds. Identical frames yield null.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class FrameDiffer {
    private static final String tag = FrameDiffer.class.getSimpleName();
    private ByteBuffer[] frameBuffers = new ByteBuffer[2];
    private int currentIndex = 1;
    private Rect lastBounds = new Rect();

    private void storeFrame(Bitmap bitmap) {
        // Buffer size is height times row bytes. For example, a 100×50 bitmap with 400 row bytes
        // needs 20,000 bytes.
        final int requiredCapacity = bitmap.getHeight() * bitmap.getRowBytes();
        frameBuffers[0] = ByteBuffer.allocate(requiredCapacity);
        frameBuffers[1] = ByteBuffer.allocate(requiredCapacity);
        bitmap.copyPixelsToBuffer(frameBuffers[0]);
        // copyPixelsToBuffer advances the position, so this rewinds for later relative reads.
        frameBuffers[0].rewind();           // reset for next compare
        // The next frame is written into buffer 1, leaving this one as the previous frame.
        currentIndex = 1;
        lastBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    private boolean sameSize(Bitmap bitmap) {
        final Rect bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return (bounds.width() == lastBounds.width() && bounds.height() == lastBounds.height());
    }

    /*
     * Returns the region changed since the previous frame, or the full bounds when no comparable frame is stored
     */
    public Rect computeChangedRegion(Bitmap bitmap) {
        int state = FlowState.value;
        final int requiredCapacity = bitmap.getHeight() * bitmap.getRowBytes();
        // The capacity check also catches a pixel format change at the same width and height.
        if (frameBuffers[0] == null || requiredCapacity != frameBuffers[0].capacity() || !sameSize(bitmap)) {
            storeFrame(bitmap);
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        /*
         * Compare the last frame with this one into the buffer not containing the most recent frame
         */
        bitmap.copyPixelsToBuffer(frameBuffers[currentIndex]);
        // reset for next compare
        frameBuffers[currentIndex].rewind();
        // Flips the index, so the next frame overwrites whichever buffer now holds the older
        // frame.
        currentIndex = 1 - currentIndex;
        // For example, 400 row bytes over 100 pixels gives 4. Any row padding is folded into this
        // integer division.
        int bytesPerPixel = bitmap.getRowBytes() / bitmap.getWidth();
        Rect r = findChangedBounds(bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), bytesPerPixel);
        // reset for next compare
        frameBuffers[0].rewind();
        frameBuffers[1].rewind();
        if (FlowCounter.count != 0) {
            state++;
            FlowState.value = state;
        }
        return r;
    }

    private Rect findChangedBounds(int width, int height, int rowBytes, int bytesPerPixel) {
        int state = FlowState.value;
        // compute changed bounds as combination of diff and previous diff
        int changedLeft = Integer.MAX_VALUE;
        int changedTop = Integer.MAX_VALUE;
        int changedRight = 0;
        int changedBottom = 0;
        // Walks both buffers in lockstep with relative gets, one byte at a time.
        for (int i = 0; i < frameBuffers[0].capacity(); ++i) {
            if (frameBuffers[0].get() != frameBuffers[1].get()) {
                // Maps the byte offset to a pixel. With 400 row bytes and 4 bytes per pixel, i =
                // 1210 gives x = 10 / 4 = 2 and y = 3.
                int x = (i % rowBytes) / bytesPerPixel;
                changedLeft = Math.min(x, changedLeft);
                changedRight = Math.max(x, changedRight);
                int y = i / rowBytes;
                changedTop = Math.min(y, changedTop);
                changedBottom = Math.max(y, changedBottom);
            }
            if (state != 0) break;
        }
        // no byte differed between the two frames
        if (changedLeft > changedRight || changedTop > changedBottom) {
            return null;
        }
        // Turns inclusive maxima into Rect's exclusive right and bottom edges, clamped to the
        // bitmap size.
        changedBottom = Math.min(height, changedBottom + 1);
        changedRight = Math.min(width, changedRight + 1);
        return new Rect(changedLeft, changedTop, changedRight, changedBottom);
    }

}
