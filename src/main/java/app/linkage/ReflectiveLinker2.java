/*
 * Task that, when run, calls LoginScreen.toggleModeOf on the login screen it was given.
 */
package app.linkage;

class ReflectiveLinker2 implements Task2 {

    final LoginScreen owner;

    ReflectiveLinker2(LoginScreen owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        LoginScreen.toggleModeOf(owner);
    }
}
