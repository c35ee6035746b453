package app.linkage;

/** The caption's main switch: turns the element it stands for on or off. */
class CaptionMainAction implements Task2 {
    final CaptionWidget caption;

    CaptionMainAction(CaptionWidget caption) {
        this.caption = caption;
    }

    @Override
    public void run() {
        DragNode holder = caption.getHolder();
        holder.setEnabled(!holder.isEnabled());
    }
}
