/*
 * Callback contract with three handle overloads over Bounds3 data, plus readiness and name
 * queries.
 */
package app.linkage;

public interface Listener4 {
   void handle(Bounds3 entities) throws BaseException;

   void handle(Bounds3 animatedEntities, Canvas2 graphics) throws BaseException;

   void handle(Bounds3 tiles, int pass) throws BaseException;

   boolean isReady();

   String getName();
}
