package com.apptimize;

import java.util.ArrayList;

/**
 * A circular buffer, where elements can be efficiently added in a rolling window (overwriting the oldest values when
 * full).
 * Circular buffers are suited when strict space constraints are required.
 * @param <T> the element type
 */
public class CircularBuffer<T>
{
    private boolean full = false;
    private int writeIndex = 0;
    private Object[] buffer;


    /**
     * Creates a ciruclar buffer with the maximum elements provides.
     * @param numberOfElements the maximum number of elements in the buffer.
     */
    public CircularBuffer(int numberOfElements)
    {
        buffer = new Object[numberOfElements];
    }


    /**
     * Adds an element to a circular buffer.
     * @param obj the element to add.
     */
    public synchronized void add(T obj)
    {
        buffer[writeIndex] = obj;
        writeIndex += 1;

        if (writeIndex == buffer.length)
        {
            full = true;
            writeIndex = 0;
        }
    }


    /**
     * Converts the circular buffer to a list,
     * Objects are returned starting with the oldest.
     * The end of the list will represent the latest value.
     * @return A list of objects in the buffer.
     */
    @SuppressWarnings("unchecked")
    public synchronized ArrayList<T> toList()
    {
        ArrayList<T> list = new ArrayList<T>();

        if (!full || writeIndex == 0)
        {
            for (int i = 0, length = full ? buffer.length : writeIndex; i != length; ++i)
            {
                list.add((T) buffer[i]);
            }

            return list;
        }

        for (int i = writeIndex; i != writeIndex - 1; ++i)
        {
            if (i == buffer.length)
            {
                i = 0;

                if (i == writeIndex - 1)
                {
                    // Wrapped onto the newest element, which is added after the loop.
                    break;
                }
            }

            list.add((T) buffer[i]);
        }

        list.add((T) buffer[writeIndex - 1]);

        return list;
    }


    /**
     * Resets the buffer without modifying buffer sized and internal contents.
     * Elements added before a call to reset will be dropped.
     */
    private synchronized void reset()
    {
        writeIndex = 0;
        full = false;
    }


    /**
     * Returns events in this buffer as a list, and clears the buffer.
     * Objects are returned starting with the oldest.
     * The end of the list will represent the latest value.
     * @return A list of objects from this buffer.
     */

    public synchronized ArrayList<T> drain()
    {
        ArrayList<T> list = toList();
        reset();
        return list;
    }
}
