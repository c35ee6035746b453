/*
 * Immutable holder of a header, body, footer and flag; note that the constructor's parameter names
 * differ from the fields they fill.
 */
package app.linkage;

public class EndpointPair {
   private final EntityNode header;
   private final Project2 footer;
   private final boolean compressed;
   private final Project2 body;

   public EntityNode getHeader() {
      return this.header;
   }

   public Project2 getBody() {
      return this.body;
   }

   public boolean isCompressed() {
      return this.compressed;
   }

   public Project2 getFooter() {
      return this.footer;
   }

   /**
    * tentativeResult becomes header, canonicalResult body, executionResult footer, and isComplete
    * compressed, so keep argument order in step with callers.
    */
   public EndpointPair(EntityNode tentativeResult, Project2 canonicalResult, Project2 executionResult, boolean isComplete) {
      this.header = tentativeResult;
      this.body = canonicalResult;
      this.footer = executionResult;
      this.compressed = isComplete;
   }
}
