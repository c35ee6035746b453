/*
 * A two-option switch drawn as a dark bar with a shadowed knob covering one half. Its two child
 * labels split the width, and the knob's horizontal offset is a Spring value added to the switch's
 * x. Clicks on the labels reach setOn, which records the new state and, when the state changes,
 * may call advance on the spring depending on initialOn and where the knob sits. paint reads isOn
 * to show the unselected side's text in the muted palette colour.
 */
package app.linkage;

import java.awt.Color;

public class ToggleSwitch extends ShadowPainter {

    private ShapeNode leftLabel = new ChildBox(this, "", 0.7, new Color(255,255,255,102), new Color(255,255,255));
 
    private ShapeNode rightLabel = new ChildBox(this, "", 0.7,new Color(255,255,255,102), new Color(255,255,255));
      private boolean on;
    
    /**
     * Fixed at construction; setOn uses it to choose which spring position counts as the resting
     * end for each direction.
     */
    private boolean initialOn;    
    /**
     * Supplies the knob's x offset in paint; setOn compares getValue with 0 and with getTarget to
     * tell which end the knob rests at.
     */
    private Spring knob = new Spring(0.1,0,49  );

    private static String[] stringTable;

    static {
        if (getStringTable() != null) {
            setStringTable(new String[3]);
        }
    }
       
 
     public ToggleSwitch(String leftText, String rightText, boolean on) {
        super(100, 12);
         
        leftLabel.setText(leftText);
        rightLabel.setText(rightText);
          
        this.on = on;
        this.initialOn = on;
        setEnabled(false);
        
        // reset is called only for a switch created off; one created on keeps the spring as
        // constructed.
        if (!on){
            knob.reset();
        }
        
        // Each label starts half the switch wide, matching the halves that layout later gives
        // them.
        leftLabel.setWidth(getWidth()/2);
        leftLabel.setHeight(12);
        rightLabel.setWidth(getWidth()/2);
        rightLabel.setHeight(12);
        // A click on the left label turns the switch on through its task; one on the right label flips it.
        leftLabel.setOnClick(new Task(this));

        rightLabel.setOnClick(this::toggle);
        setChildren(new Component2[]{leftLabel, rightLabel});
   }

    public static void setStringTable(String[] table) {
        stringTable = table;
    }

    public static String[] getStringTable() {
        return stringTable;
    }

    @Override
    public void init() {}

    @Override
    public void onClose() {}

    @Override
    public void update() {}

    @Override
    public void tick() {}

    @Override
    public void onEvent(UiEvent event) {}

    @Override
    public void onOpen() {}

    @Override
    public void onRelease() {}

    @Override
    public double getPreferredHeight() {
        return 12.0;
    }

    @Override
    public double getPreferredWidth() {
        return 100.0;
    }

    @Override
    public void resize(double width) {
        super.resize(width);
         
        try{
         // Only the label widths follow a resize; their positions are set again in layout.
         leftLabel.setWidth(width/2);
         rightLabel.setWidth(width/2); 
        }catch(Exception e){
                
        }
    }

    /** The labels take the left and the right half of the switch, where their texts are drawn. */
    @Override
    public void layout() {
        leftLabel.setBounds(getX(), getY(), getWidth() / 2, getHeight());
        rightLabel.setBounds(getX() + getWidth() / 2, getY(), getWidth() / 2, getHeight());
    }

    @Override
    public void paint() {
    
        RenderUtils.drawFilledRectFloat(getX(), getY(), getWidth(), getHeight(), new Color(54,53,54,128));
        RenderUtils.drawRoundedRectWithShadow(getX() + knob.getValue(),getY()+0.5, getWidth()/2 + 1 , getHeight() - 1,
         Palette.shadowColor, true, 1.0F,1.0F, 8.0F, new Color(0,0,0,70)
        );


        // When on, the left text takes the muted colour and the right text its label's fill
        // colour; when off, the colours swap.
        boolean on = isOn();
        TextRenderer tapi = getTextRenderer(.6);
        
        double vmargin = (leftLabel.getHeight() - tapi.getStringWidth(leftLabel.getText())) / 2;
        tapi.drawCenteredString(leftLabel.getText(), getX() + getWidth()* .25, leftLabel.getY() + vmargin, on ? 
         Palette.mutedColor : leftLabel.getFillPaint().getColor() );
        tapi.drawCenteredString(rightLabel.getText(), getX() + getWidth()* .75, 
        rightLabel.getY() + vmargin, on ? rightLabel.getFillPaint().getColor() :  Palette.mutedColor);
    }

    private void toggle() {
        setOn(!isOn());
    }

    /**
     * Static entry that flips the given switch through its private toggle.
     */
    static void flip(ToggleSwitch toggleSwitch) {
        toggleSwitch.toggle();
    }

    public void setLabels(String left, String right) {
        leftLabel.setText(left);
        rightLabel.setText(right);
    }

    public Boolean isOn() {
        return on;
    }

    public void setOn(Boolean on) {
        // The Boolean argument is unboxed for this comparison, so passing null throws a
        // NullPointerException.
        boolean changed = (this.on != on);
        this.on = on;
         
        // Setting the value it already has leaves the spring untouched.
        if (changed) {
            // only start the knob animation when it rests at the end matching the old state
            if (initialOn) {
                if (on) {
                    if (knob.getValue() == knob.getTarget()){
                        knob.advance();
                    }
                } else {
                        if (knob.getValue() == 0){
                        knob.advance();
                    }
                }
            } else {
                if (on) {
                    if (knob.getValue() == 0){
                        knob.advance();
                    }
                } else {
                    if (knob.getValue() == knob.getTarget()){
                        knob.advance();
                    }
                }

            }
        }
    }

}
