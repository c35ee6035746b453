package app.linkage;

class Task implements Task2 {

    final ToggleSwitch owner;

    @Override
    public void run() {
        if (!this.owner.isOn()) {
            ToggleSwitch.flip(this.owner);
        }
    }

    Task(ToggleSwitch owner) {
        this.owner = owner;
    }
}
