package app.linkage;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageBubble extends Component2
{
    ScrollPanel screen;
    
    Timer sequencer;
    Message2 current;
    /**
     * A concurrent queue, so messages can be enqueued while update() removes them.
     */
    Queue<Message2> pending = new ConcurrentLinkedQueue<Message2>();
    /**
     * Long.MAX_VALUE means no display time has been recorded for the current message yet; update()
     * and isExpired() both check for it.
     */
    private long shownAt = Long.MAX_VALUE;
    
    private final Fader fader;
    
    /**
     * Whether we're in the process of clearing out.
     */
    private boolean finishing;
    
    WrappedTextBlock label;
    
    public @Override
    Rect2 getBounds()
    {
        // the bubble sits at the bottom of the screen and grows with the fader's size
        return new Rect2(screen.getX() + 2.5, screen.getY() + screen.getHeight()
            - fader.getSize(), screen.getWidth() - 5, Math.max(
            Math.max(fader.getSize() - 0.5, 4), 0));
    }
    
    @Override
    public void draw()
    {
        if (current == null) return;
        
        // adjust upward so the text block doesn't fly off the ends...
        fader.setSize(Math.max(14.5, label.getLineHeight() + 8));
        
        int fadeInAlpha = (int) (255 * fader.getProgress());
        
        // While fading out (and not yet done), the text is drawn at a quarter of the fade alpha.
        int alpha = (fader.isDone() || !fader.isFadingOut()) ? fadeInAlpha
            : (int) (255 * fader.getProgress() / 4);
        int textAlpha = alpha;
        
        Rect2 bounds = getBounds();
        MutableColor backgroundColor = new MutableColor(current.getPrimaryColor().getRed(), current
            .getPrimaryColor().getGreen(), current.getPrimaryColor().getBlue(), fadeInAlpha);
        MutableColor outlineColor = new MutableColor(current.getAccentColor().getRed(), current
            .getAccentColor().getGreen(), current.getAccentColor().getBlue(), fadeInAlpha);
        
        double leftAndRightPadding = 6;
        RenderUtils.drawRectOutlineDefault(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds
            .getHeight(), backgroundColor);
        RenderUtils.drawRoundedRectGlow(bounds.getX() - 0.5, bounds.getY() - 0.5,
            bounds.getWidth() + 1, bounds.getHeight() + 1, outlineColor, (float) 2, 1, 1);
        label.setX(bounds.getX() + leftAndRightPadding);
        // keep the label above the bottom edge of the screen
        label.setY(Math.min(bounds.getY() + 4, (screen.getY() + screen.getHeight()) - 6));
        
        MutableColor avatarColor = new MutableColor(current.getAccentColor().darker().getRGB(), textAlpha);
        label.setColor(avatarColor);
        
        // Clips text drawing to the bubble's box.
        GLColor.pushScissor(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
        label.reset();
        
        GLColor.popScissor();
    }
    
    /**
     * Drops the current message at once, without fading out. Pending messages are kept.
     */
    public void show(Message2 message)
    {
        // Clear any current message immediately.
        clear();
        
        // Set this as the current message.
        startMessage(message);
    }
    
    public @Override void update()
    {
        if (sequencer.hasElapsed(0))
        {
            // Do if-checks in order to prioritize actions.
            
            // If we're finishing and the fader isn't done...
            if (finishing && !fader.isDone())
            {
                // ...then clear the current message, and finish.
                sequencer.reset();
                current = null;
                setShownAt(Long.MAX_VALUE);
                finishing = false;
            }
            // If we're not busy with another message...
            else if (current == null)
            {
                // ...and we have pending messages...
                if (!pending.isEmpty())
                {
                    // ...then start the next pending message.
                    startMessage(pending.remove());
                }
            }
            // If no display time is recorded yet, record it once the fader is idle.
            else if (onTimerPending() == Long.MAX_VALUE)
            {
                if (getFader().isIdle())
                {
                    recordTime();
                }
            }
            // Otherwise...
            else
            {
                // ...if we're not finishing...
                if (!finishing)
                {
                    // ...and the current message has expired...
                    if (isExpired())
                    {
                        // ...then finish with the current message.
                        finish();
                    }
                    // ...otherwise, if we can show the next message...
                    else if (canAdvance())
                    {
                        // ...then finish with the current message.
                        finish();
                    }
                }
            }
        }
    }
    
    public Queue<Message2> getPending()
    {
        return pending;
    }
    
    /**
     * Start fading out now.
     */
    private void finish()
    {
        fader.start();
        finishing = true;
    }
    
    
    public @Override double getSpacing()
    {
        return 0;
    }
    
    
    public @Override void onRemoved()
    {}
    
    /**
     * Called only once the fader is idle, so the display duration counts from then, not from
     * startMessage().
     */
    private void recordTime()
    {
        shownAt = System.currentTimeMillis();
    }
    
    public @Override double getDelay()
    {
        return 0.;
    }
    
    public MessageBubble(ScrollPanel screen)
    {
        sequencer = new Timer();
        
        fader = new Fader(0.3, 0, 14.5);
        
        this.screen = screen;
        
        setDelay(0);
    }
    
    private boolean isExpired()
    {
        // not expired only while a display time is recorded and its duration hasn't passed
        return !(shownAt != Long.MAX_VALUE && shownAt + current.getDuration() >= System.currentTimeMillis());
    }
    
    private void setShownAt(long shownAt)
    {
        this.shownAt = shownAt;
    }
    
    private void startMessage(Message2 message)
    {
        current = message;
        label = new WrappedTextBlock(current.getText(), 0.8f);
        label.setMaxWidth(screen.getWidth() - 14);
        
        fader.reset();
    }
    
    @Override
    public void render()
    {
        draw();
    }
    
    
    @Override
    public void onDismiss()
    {}
    
    @Override
    public void onEvent(Event e)
    {
    }
    
    /**
     * Returns the message's position counted from 0, read after the add. For example, two already
     * waiting gives 2.
     */
    public int enqueue(Message2 message)
    {
        pending.add(message);
        return pending.size() - 1;
    }
    
    public long onTimerPending()
    {
        return shownAt;
    }
    
    @Override
    public void reset()
    {
        setDelay(0);
        
        super.reset();
    }
    
    public Fader getFader()
    {
        return fader;
    }
    
    private boolean canAdvance()
    {
        // Waiting messages cut the current one short rather than letting its duration run out.
        return !getFader().isDone() && !pending.isEmpty();
    }
    
    /**
     * Clear out the current message now.
     */
    public void clear()
    {
        current = null;
        setShownAt(Long.MAX_VALUE);
        finishing = false;
    }
    
}
