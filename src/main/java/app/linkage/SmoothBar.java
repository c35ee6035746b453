package app.linkage;

import java.awt.Color;

import org.jetbrains.annotations.Nullable;

public class SmoothBar extends Component2
{
   private float targetValue;
   private float currentValue;
   private final Stopwatch timer = new Stopwatch();
   private boolean pendingReset;
   @Nullable
   private ViewFloats target;
   
   @Override
   public void render() {
        double progress = this.getProgress();
        try {
            if (progress == -1.0) {
                return;
            }
        }
        catch (RenderException ex2) {
            throw propagate(ex2);
        }
        final double filled = this.getWidth() * this.getProgress();
        final float radius = (float)this.getHeight() / 2.0f - 0.5f;
        RenderUtils.drawRoundedRectWithShadow(this.getX(), this.getY(), this.getWidth(), this.getHeight(), new Color(0, 0, 0, 100), false, radius, 1.0f, 8.0f, new Color(0, 0, 0, 100));
        RenderUtils.drawRoundedRectWithShadow(this.getX(), this.getY(), filled, this.getHeight(), Palette.ACCENT, true, radius, 1.0f, 8.0f, new Color(0, 0, 0, 100));
    }
   
   public ViewFloats getTarget(){
        return this.target;
   }
   
   @Override
   public void refresh() {
        try {
            if (this.target != null) {
                this.targetValue = Geometry.getHealthScore(this.target);
                if (this.pendingReset) {
                    this.pendingReset = false;
                    this.timer.reset();
                    this.currentValue = this.targetValue;
                }
                return;
            }
        }
        catch (RenderException ex) {
            throw propagate(ex);
        }
        this.targetValue = 0.0f;
    }
   
   // Moves the displayed value towards the target value, scaled by the time since the last step.
   private float getAnimatedValue() {
        try {
            if (this.pendingReset) {
                return this.targetValue;
            }
        }
        catch (RenderException ex) {
            throw propagate(ex);
        }
        final float goal = this.targetValue;
        final long elapsed = this.timer.elapsed();
        final float interval = 10.0f;
        if (elapsed >= interval) {
            final float abs = Math.abs(this.currentValue - goal);
            float speed;
            try {
                if (abs < 0.5f && this.currentValue < 0.5f) {
                    speed = 0.05f * (elapsed / interval);
                }
                else {
                    speed = 0.08f * (elapsed / interval);
                }
            }
            catch (RenderException ex) {
                throw propagate(ex);
            }
            if (this.currentValue < goal) {
                final double max = Math.max(1.0, Math.pow(abs, 0.5));
                this.currentValue = (float)(this.currentValue + speed * max);
            }
            if (this.currentValue > goal) {
                final double max2 = Math.max(1.0, Math.pow(abs, 0.5));
                this.currentValue = (float)(this.currentValue - speed * max2);
            }
            try {
                this.currentValue = Math.max(0.0f, Math.min(this.currentValue, 20.0f));
                if (Math.abs(this.currentValue - goal) < 0.001) {
                    this.currentValue = goal;
                }
            }
            catch (RenderException ex2) {
                throw propagate(ex2);
            }
            this.timer.reset();
        }
        try {
            if (Float.isNaN(this.currentValue) || !Float.isFinite(this.currentValue)) {
                this.currentValue = goal;
                this.timer.reset();
            }
        }
        catch (RenderException ex3) {
            throw propagate(ex3);
        }
        return Math.max(this.currentValue, 0.0f);
    }
   
   double getProgress() {
        return (this.target == null) ? -1.0 : (this.getAnimatedValue() / this.target.getMaxHealth());
    }
   
   private static RenderException propagate(final RenderException ex) {
        return ex;
    }
   
   public void setTarget(@Nullable final ViewFloats target) {
        try {
            if (target != null && target.isValid() && target.equals(this.target)) {
                return;
            }
        }
        catch (RenderException ex) {
            throw propagate(ex);
        }
        this.target = target;
        this.pendingReset = true;
    }
   
    public SmoothBar(final int width, final int height) {
        this.pendingReset = false;
        this.targetValue = 0.0f;
        this.currentValue = 0.0f;
        this.setWidth(width);
        this.setHeight((double)height);
    }
}
