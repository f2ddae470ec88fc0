/*
 * Collects bytes into one array, and replaces it with a copy sized exactly to the new total when
 * an append would go past its capacity.
 */
package com.fenrerio.ylvpncorelib;

public class GrowableBuffer
{
    byte [] data;
    int size;
    int capacity ;

    public GrowableBuffer(int n)
    {
        data = new byte[n];
        capacity = n;
    }

    public void append(byte[] newData, int newLen) {
        if( (size + newLen) > capacity )
        {
            // The new array is exactly size + newLen long, so capacity equals size afterwards; for
            // example, size 10, newLen 6 and capacity 12 give 16 bytes.
            byte [] nb = new byte[size + newLen];
            System.arraycopy(data, 0, nb, 0, size);
            System.arraycopy(newData, 0, nb, 0+size, newLen);
            data = nb;
            size = (capacity = size+newLen);
        }
        else
        {
            try {
                System.arraycopy(newData, 0, data, 0 + size, newLen);
                size = size + newLen;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    byte[] getBytes()
    {
        // Returns the backing array itself, and any bytes past size in it are unused.
        return data;
    }

    public byte[] copyRange(int from, int to)
    {
        // Only the length of the span is checked against size.
        if( (to - from) > size )
            return null;

        // The result has length to - from, the bytes from from up to to.
        byte [] nb = new byte[to - from];
        System.arraycopy(data, from, nb, 0, to - from);

        return nb;
    }
}
