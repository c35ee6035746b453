/*
 * Task whose run refreshes the current AppController's controller; it stores the menu given at
 * construction.
 */
package app.linkage;

class FlushAdapter implements Task2 {
    final MainMenu target;

    @Override
    public void run() {
        AppController.current.getController().refresh();

    }

    FlushAdapter(MainMenu menu) {
        this.target = menu;

    }

}
