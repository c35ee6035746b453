package app.linkage;

public class ResizablePanel extends Component2 {

    public ResizablePanel(double width, double height) {
        setWidth(width);
        setHeight(height);
    }
}
