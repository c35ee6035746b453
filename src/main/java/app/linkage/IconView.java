package app.linkage;

public class IconView extends TextLabel2 {


    public IconView(String text) {
        super(text);
    }

    @Override
    public void paint() {
        float n1 = (float) Notifications.getHeight(this.getText());
        float n2 = (float) Notifications.getWidth(this.getText());
        float x = (float) (this.getX() + this.getWidth() / 2) - n1 / 4F;
        float y = (float) (this.getY() + this.getHeight() / 2) - n2 / 4F;
        if (this.getFillColor() != null) {
            Notifications.drawTextCentered(this.getFillColor(), (int) x, (int) y, this.getText(), n1 / 2, n2 / 2, false);

            return;
        }
        Notifications.drawTextCentered(this.isAvailable() ? this.getForeground() : this.getBackground(), (int) x, (int) y, this.getText(), n1 / 2, n2 / 2, false);
    }

}
