/*
 * Creates the controller, then runs setUp, initialize and initCore in that order.
 */
package app.linkage;

public class Start {
    public static void main(String[] args) {
        AppController controller = new AppController();
        controller.setUp();
        controller.initialize();
        controller.initCore();
    }
}
