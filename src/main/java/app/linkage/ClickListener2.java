package app.linkage;

/** The sign-in screen's submit button: the typed name is sent, as when the field's own submit key is pressed. */
class ClickListener2 implements Task2 {
    final LoginScreen owner;

    ClickListener2(LoginScreen owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        LoginScreen.nameInputOf(owner).onStart();
    }
}
