/*
 * Wraps a type annotations attribute body, named by one of the two constants, and hands all byte
 * parsing to walker classes. copy runs a DualNameTransformer over the data with the source and
 * target pools and builds a new attribute from its output bytes. remapNames runs an
 * AnnotationWalker against this attribute's own pool. remap and rename both route to remapNames.
 * Any walker exception is rethrown wrapped in a RuntimeException.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TypeAnnotationsAttribute extends Attribute2 {
   public static final String INVISIBLE_NAME = "RuntimeInvisibleTypeAnnotations";
   public static final String VISIBLE_NAME = "RuntimeVisibleTypeAnnotations";
   TypeAnnotationsAttribute(ConstantPool2 cp, int attrNameIndex, DataInputStream in) throws IOException {
      super(cp, attrNameIndex, in);
   }
   public int count() {
      return ByteReader.readShort(this.data, 0);
   }
   public TypeAnnotationsAttribute(ConstantPool2 cp, String name, byte[] info) {
      super(cp, name, info);
   }
   @Override
   public Attribute2 copy(ConstantPool2 newCp, Map<String, String> classnameMap) {
      DualNameTransformer ann = new DualNameTransformer(this.data, this.pool, newCp, classnameMap);
      try {
         ann.walk();
         // The name is kept, so a visible attribute copies as visible and an invisible one as
         // invisible.
         return new TypeAnnotationsAttribute(newCp, this.getName(), ann.toByteArray());
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }
   @Override
   void remapNames(Map<String, String> classnameMap) {
      AnnotationWalker aw = new AnnotationWalker(this.data, this.getPool(), classnameMap);
      try {
         aw.walk();
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }
   @Override
   void remap(Map<String, String> classnameMap) {
      this.remapNames(classnameMap);
   }
   @Override
   void rename(String oldName, String newName) {
      Map<String, String> map = new HashMap<>();
      // A one-entry map lets a single rename reuse the map-based walk.
      map.put(oldName, newName);
      this.remapNames(map);
   }
}
