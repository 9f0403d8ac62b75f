package com.honeywell.sentience.client.util;

/**
 * Helper class that provides utility functions
 */
public final class Utils {

    /**
     * Generates a new byte array containing the rightmost
     * {@code length} bits ({@code length / 8} bytes) of {@code array}.
     *
     * @param array  the array to copy from
     * @param length the number of bits to copy
     * @return a new byte array
     */
    static byte[] rightmostBits(byte[] array, int length) {
        // Converts bits to bytes with the remainder dropped, so 768 bits gives 96 bytes. Throws if
        // the array is shorter than that.
        length = length / 8;
        byte[] newArray = new byte[length];
        System.arraycopy(array, array.length - length, newArray, 0, length);
        return newArray;
    }

    /**
     * Converts a little-endian byte array into an integer
     *
     * @param b the byte array to perform conversion on
     * @return the integer representation of the byte array
     */
    static int byteArrayToInt(byte[] b) {
        // The sum is built in a long, and the cast keeps the low 32 bits. For example, {0x20, 0,
        // 0, 0} gives 32.
        long value = 0;
        for (int i = 0; i < b.length; i++) {
            long n = (b[i] & 0xFF);
            value += n << (8 * i);
        }
        return (int) value;
    }

    /**
     * Slices a byte array into a 2d byte array
     * splitting on the second argument
     *
     * @param bytes       the bytes to slice
     * @param sliceLength the length of each of the resulting arrays
     * @return a 2d byte array
     */
    static byte[][] slice(byte[] bytes, int sliceLength) {
        // Trailing bytes that do not fill a whole slice are dropped. A sliceLength of 0 throws
        // ArithmeticException.
        byte[][] array = new byte[bytes.length / sliceLength][];
        for (int i = 0; i < bytes.length / sliceLength; i++) {
            byte[] slice = new byte[sliceLength];
            System.arraycopy(bytes, i * sliceLength, slice, 0, sliceLength);
            array[i] = slice;
        }
        return array;
    }


}
