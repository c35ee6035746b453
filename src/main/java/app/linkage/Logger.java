/*
 * Logging contract with plain-message levels, plus variants that carry a Throwable for exceptions,
 * errors and warnings.
 */
package app.linkage;

public interface Logger {
   void info(String message);

   void logException(Throwable thrown);

   void logError(String message, Throwable thrown);

   void logWarning(String message, Throwable thrown);

   void debug(String message);

   void warn(String message);

   void trace(String message);
}
