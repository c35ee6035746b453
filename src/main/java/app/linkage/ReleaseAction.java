/*
 * Task that runs LoginScreen.toggleModeOf on the login screen it holds.
 */
package app.linkage;

class ReleaseAction implements Task2 {

    final LoginScreen owner;

    ReleaseAction(LoginScreen owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        LoginScreen.toggleModeOf(owner);
    }
}
