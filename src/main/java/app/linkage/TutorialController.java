/*
 * Declares an empty public class with no fields or methods.
 */
package app.linkage;

public class TutorialController {
}
