/*
 * Declares an empty class with no fields, methods or state.
 */
package app.linkage;

class Marker4
{
}
