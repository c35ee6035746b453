/*
 * Declares an empty package-private class with no fields or methods.
 */
package app.linkage;

class Placeholder2
{
}
