/*
 * Helper whose ni always throws a RuntimeException saying the operation is not implemented.
 */
package com.ibm.speech.recognition;

class X
{
    static void ni()
    {
        throw new RuntimeException("not implemented");
    }
}
