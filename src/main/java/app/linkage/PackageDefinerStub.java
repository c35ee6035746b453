/*
 * Subclass of PackageDefiner whose definePackage always throws a RuntimeException instead of
 * defining a package; outside code can only create it through the constructor that takes a
 * ConstructorTag.
 */
package app.linkage;

import java.net.URL;

/** Stub that refuses to define packages. */

class PackageDefinerStub extends PackageDefiner
{
    @Override Package definePackage (ClassLoader loader, String name, String specTitle, String specVersion,
        String specVendor, String implTitle, String implVersion, String implVendor, URL sealBase)
                throws IllegalArgumentException
    {
        throw new RuntimeException ("define package has been disabled for jigsaw");
    }

    private PackageDefinerStub()
    {
        super (null);
    }

    PackageDefinerStub (ConstructorTag tag)
    {
        // Delegates to the private constructor; the tag argument itself is not used.
        this();
    }

} // end of class PackageDefinerStub
