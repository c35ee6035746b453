/*
 * Serializes objects with ObjectOutputStream but writes its own class descriptor for classes that
 * DescriptorHelper.isCustomDescriptor accepts. Each descriptor begins with a boolean. True is
 * followed by the superclass name, an interface count, the names of interfaces other than
 * ResultHolder and ResultReceiver, and a length-prefixed block from DescriptorHelper.customBytes.
 * False is followed by the standard descriptor.
 */
package app.linkage;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

public class ClassDescriptorOutputStream extends ObjectOutputStream
{
    public ClassDescriptorOutputStream (OutputStream out) throws IOException
    {
        super(out);
    }

    protected void writeClassDescriptor (ObjectStreamClass desc) throws IOException
    {
        Class theClass = desc.forClass();
        if (DescriptorHelper.isCustomDescriptor(theClass))
        {
            // Reading the stream back needs this flag first, then the fields in exactly the order
            // written below.
            writeBoolean(true);
            Class superclass = theClass.getSuperclass();
            Class[] interfaces = theClass.getInterfaces();
            byte[] compressedClassDescriptor = DescriptorHelper.customBytes(theClass);
            writeObject(superclass.getName());
            // The count excludes one interface. It matches the names written only when the class
            // implements exactly one of ResultHolder or ResultReceiver.
            writeInt(interfaces.length - 1);
            for (int i = 0; i < interfaces.length; i++)
            {
                Class ifc = interfaces[i];
                if (ifc != ResultHolder.class && ifc != ResultReceiver.class)
                    writeObject(interfaces[i].getName());
            }
            writeInt(compressedClassDescriptor.length);
            write(compressedClassDescriptor);
        }
        else
        {
            writeBoolean(false);
            super.writeClassDescriptor(desc);
        }
    }
}
