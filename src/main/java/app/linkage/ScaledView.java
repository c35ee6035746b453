/*
 * Wraps another Listener4 that draws at a fixed base size and scales it to the current drawable,
 * either stretching it or keeping its aspect ratio and centering it. handle(Bounds3) stores the
 * drawable and computes the scaled size, the key handler recomputes it when the dimensions change,
 * and the drawing handler clips, translates and scales before delegating to the fragment.
 * recalculateSize also gives the view the inverse scale and offset, so drawable coordinates map
 * back into base coordinates.
 */
package app.linkage;

public class ScaledView
implements Listener4
{
    private static GlContext renderer = RendererRegistry.getRenderer();
    private Bounds3 drawable;
    /**
     * When false, the content fills the whole drawable whatever its aspect ratio.
     */
    private boolean stretchKeepAspect;
    private Listener4 fragment;
    private float baseWidth;
    /**
     * Scaled width, 0 until the first recalculateSize; the base width stays in baseWidth.
     */
    private int size;
    private float baseHeight;
    private int height;

    @Override
    public void handle(final Bounds3 drawable,
                       final int pressedKey) throws BaseException
    {
        // Rescales only when the drawable size changed. recalculateSize reads the field set by
        // handle(Bounds3), so that method must run first.
        try {
            if (height != drawable.getHeight() ||
                size != drawable.getWidth())
            {
                recalculateSize();
            }
        } catch (final BaseException e) {
            // handleException returns the same exception, so it is rethrown unchanged.
            throw handleException(e);
        }

        // The fragment is notified on every call, whether or not a resize happened.
        fragment.handle(drawable, pressedKey);
    }

    /**
     * size and h are the base dimensions the fragment draws at, not the scaled ones.
     */
    public ScaledView(final Listener4  fragment,
                      final int     size,
                      final int           h,
                      final boolean stretchKeepAspect) {
        this.fragment = fragment;
        this.baseWidth = size;
        this.baseHeight = h;
        this.stretchKeepAspect = stretchKeepAspect;
    }

    protected void drawContent(Bounds3 drawable, Canvas2 drawer) {

    }

    @Override
    public final void handle(Bounds3 drawable, Canvas2 drawer) throws BaseException
    {
        // center scaled content
        int y = 0, x = 0;

        if (height < drawable.getHeight()) {
            // Integer division drops the odd pixel: 481 spare pixels give an offset of 240.
            y = (drawable.getHeight() - height) / 2;
        }

        if (size < drawable.getWidth()) {
            x = (drawable.getWidth() - size) / 2;
        }

        GlStateGuard.save();
        drawer.clip(x, y, size, height);

        renderer.translate(x, y, 0.0f);
        // Scaling by size/baseWidth maps base units to pixels, e.g. a base width of 800 drawn at
        // 1440 scales by 1.8.
        drawer.scale((float)size  / (float)baseWidth,
                   (float)height / (float)baseHeight);
        // push/pop and save/restore bracket only the fragment's drawing, so drawContent below runs
        // unclipped and unscaled.
        renderer.push();
        fragment.handle(drawable, drawer);
        renderer.pop();
        drawer.reset();
        GlStateGuard.restore();

        // Subclasses override drawContent, since this method is final, to add drawing after the
        // fragment.
        drawContent(drawable, drawer);
    }

    @Override
    public void handle(final Bounds3 drawable) throws BaseException
    {
        this.drawable = drawable;

        recalculateSize();

        fragment.handle(drawable);
    }

    @Override
    public String getName()
    {
        return fragment.getName();
    }

    private static BaseException handleException(final BaseException e)
    {
        return e;
    }

    public ScaledView(final Listener4 fragment,
                      final int      size,
                      final int      h)
    {
        this(fragment, size, h, false);
    }

    public void recalculateSize() throws BaseException
    {
        // resizing
        size     = drawable.getWidth();
        height = drawable.getHeight();

        // An aspect above 1.6 counts as wide. Every branch ends up with the smaller ratio: when
        // only the base is wide its aspect exceeds the drawable's, so widthRatio is smaller, and
        // the reverse holds when only the drawable is wide, so the result fits inside the
        // drawable.
        if (stretchKeepAspect == true)
        {
            final boolean widthBiggerHeight   = baseWidth / baseHeight >
                                                1.6;
            final boolean sizeBiggerHeight = (float)size /
                                             (float)height > 1.6;

            final float widthRatio    = (float)size /
                                          baseWidth;
            final float heightRatio = (float)height /
                                          baseHeight;

            if (widthBiggerHeight & sizeBiggerHeight)
            {
                final float ratio = widthRatio < heightRatio
                                        ? widthRatio
                                        : heightRatio;

                // The int casts truncate, so the scaled size can be a pixel short of the drawable.
                size = (int)(baseWidth  * ratio);
                height = (int)(baseHeight * ratio);
            }
            else
            if (sizeBiggerHeight == false &
                widthBiggerHeight)
            {
                final float ratio = widthRatio;

                size = (int)(baseWidth  * ratio);
                height = (int)(baseHeight * ratio);
            }
            else
            if (widthBiggerHeight == false &
                sizeBiggerHeight)
            {
                // Example: an 800x600 base in a 1920x1080 drawable is narrow into wide, so the
                // ratio is 1080/600 = 1.8 and the content becomes 1440x1080.
                final float ratio = heightRatio;

                size      = (int)(baseWidth  * ratio);
                height   = (int)(baseHeight * ratio);
            }
            else
            {
                final float ratio = widthRatio < heightRatio
                                        ? widthRatio
                                        : heightRatio;

                size      = (int)(baseWidth  * ratio);
                height   = (int)(baseHeight * ratio);
            }
        }

        // The view is handed the fragment only when it implements Drawable; otherwise the view's
        // drawable is left as it was.
        if (fragment instanceof Drawable == true) {
            drawable.getView().setDrawable((Drawable)fragment);
        }

        // set pseudo view matrix
        drawable.getView().setScale(baseWidth  / (float)size,
                                       baseHeight / (float)height);

        // center scaled content
        int y = 0, x = 0;

        if (height < drawable.getHeight()) {
            y = (drawable.getHeight() - height) / 2;
        }

        if (size < drawable.getWidth()) {
            x = (drawable.getWidth() - size) / 2;
        }

        // Continuing the example, x = (1920 - 1440) / 2 = 240, which divided by the 1.8 scale
        // gives an offset of about -133.3 base units, while the view scale above is 800/1440,
        // about 0.556.
        drawable.getView().setOffset(-x / ((float)size  / (float)baseWidth),
                                          -y / ((float)height / (float)baseHeight));
    }

    @Override
    public boolean isReady()
    {
        return fragment.isReady();
    }
}
