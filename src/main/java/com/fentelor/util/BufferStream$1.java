/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.fentelor.util;

class BufferStream$1
{
}
