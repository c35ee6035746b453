/*
 * Declares an empty package-private class with no fields, methods or declared supertype.
 */
package app.linkage;

class Sentinel
{
}
