/*
 * A horizontal color picker that draws a row of color swatches as thin bars, marks the chosen
 * swatch with a spring-animated thumb, and writes the picked color into a shared HsbColorSetting.
 * Each paint first applies any drag in progress: the mouse position is mapped to a value between
 * minimum and maximum, then colorAt turns that value into a swatch color for the model.
 * syncSelection and ensureInitialized then find which swatch matches the model, and updateGeometry
 * retargets the thumb and gradient springs. The handle labels come through a static layer that
 * turns packed long keys into reflected fields and methods. That layer binds them to mutable call
 * sites and caches the results in arrays and an atomic cell array.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ColorStopSlider extends Element2
{
  /**
   * Thumb rectangle, rebuilt on every paint by createBounds; its y and height also set the
   * vertical extent of the press hit area in handlePress.
   */
  protected Rect2 bounds = new Rect2(0.0D, 0.0D, 0.0D, 0.0D);
  
  /**
   * Released when a drag starts from the inactive state and when it ends; half its length is the
   * size handed to createBounds for the thumb.
   */
  protected Spring track = new Spring(0.15D, 7.0D, 8.0D);
  
  /**
   * Its value is read as the thumb's x offset from getX(), both in paintHandle and when paint asks
   * indexAt which swatch lies under it.
   */
  private Spring thumb = new Spring(0.0D, 0.0D, 0.0D);
  
  private boolean active;
  
  private double minimum = 0.0D;
  /**
   * The constructor sets this to colors.length, so with the default minimum of 0 each swatch
   * covers a value interval of width 1 in colorAt.
   */
  private double maximum;
  private double stepSize;
  private double labelScale = 0.75D;
  private double curve = 1.0D;
  
  private Color[] colors;
  private HsbColorSetting colorModel;
  private Gradient selectedSegment = new Gradient(0.0D, Color.BLACK, Color.BLACK);
  private Color labelColor = Palette.accent;
  /**
   * Swatch index currently shown as selected; committedIndex holds the one before it, so the
   * gradient can blend from the old color to the new one.
   */
  protected int selectedIndex;
  private double labelExtent = 0.0D;
  
  /**
   * While true, ensureInitialized reports no match at once, so the thumb is centred and drawn in
   * its unmatched style.
   */
  private boolean suspended;
  
  private int committedIndex;
  
  private boolean staggerLabels;
  
  /**
   * Swatches start 5 in from the left edge, and each is colorWidth wide with a 0.5 gap after it.
   * For example, width 110 and 4 colors give scaledX = 100 − 2 = 98 and colorWidth 24.5. Swatch 0
   * then covers [5, 30] and the next starts at 30. Upper bounds are inclusive and checked first,
   * so a point on a boundary goes to the lower index. Any position outside every swatch also
   * returns 0.
   */
  public int indexAt(double inX)
  {
    double x = 5.0D;
    double scaledX = getWidth() - 10.0D - colors.length * 0.5D;
    double colorWidth = scaledX / colors.length;
    
    for (int i = 1; i < colors.length + 1; i++)
    {
      if ((inX >= x) && (inX <= x + colorWidth + 0.5D)) {
        return i - 1;
      }
      
      x += colorWidth + 0.5D;
    }
    
    return 0;
  }
  
  public HsbColorSetting getColorModel()
  {
    return colorModel;
  }
  
  @Override
  public void endDrag()
  {
    // The track spring is released only when a drag was active and the widget is not selected; the
    // selection is resynced on every call.
    if ((active) && 
      (!isSelected())) {
      track.release();
      active = false;
    }
    syncSelection();
  }
  
  public Color[] getColors()
  {
    return colors;
  }
  
  /**
   * The visible flag marks a drag in progress; handlePress sets it, and it is cleared here once
   * the left button is no longer held.
   */
  private void applyMousePosition()
  {
    if (visible)
    {
      if (!SettingsFacade.isMouseDown(MouseButton.LEFT_CLICK.ordinal()))
      {
        visible = false;
        return;
      }
      
      double insetWidth = getWidth() - 10.0D;
      
      // The interpolation span is inset by 5 plus half the thumb width at each end, so the thumb
      // centre, not its edge, runs from spanStart to spanEnd.
      double labelWidth = GLColor.getScreenSize().first - getX() - 5.0D - bounds.getWidth() / 2.0D;
      double spanStart = getX() + 5.0D + bounds.getWidth() / 2.0D;
      double spanEnd = getX() + getWidth() - 5.0D - bounds.getWidth() / 2.0D;
      
      double mouseY = interpolate(minimum, maximum, spanStart, spanEnd, curve, labelWidth);
      
      // rounded to one decimal place before picking the color
      BigDecimal bd = new BigDecimal("" + mouseY).setScale(1, RoundingMode.HALF_UP);
      double rounded = bd.doubleValue();
      
      if (colorModel != null)
      {
        colorModel.setColor(colorAt(rounded + 0.0D));
        // Resyncing right away moves the thumb and gradient in the same frame the model changes.
        syncSelection();
      }
    }
  }
  
  public Gradient getSelectedSegment()
  {
    return selectedSegment;
  }
  
  @Override
  public void beginDrag()
  {
    // Only the move from inactive to active releases the track, so repeated beginDrag calls do not
    // restart it.
    if (!active) {
      track.release();
    }
    active = true;
  }
  
  public void updateGeometry()
  {
    double scaledX = getWidth() - 10.0D - colors.length * 0.5D;
    double colorWidth = scaledX / colors.length;
    // The selected index becomes a fraction t from 0 to 1 across the row: selectedIndex / (maximum
    // − 1).
    double tickSpacing = selectedIndex / (getMaximum() - 1.0D);
    // The term −(t − 0.5)·colorWidth pulls both ends in by half a swatch, so the thumb lands on a
    // swatch centre. With width 110, 4 colors and colorWidth 24.5, index 0 gives 5 + 12.25 =
    // 17.25, the centre of [5, 29.5]. Index 3 gives 5 + 100 − 12.25 = 92.75.
    double x = 5.0D + (getWidth() - 10.0D - (staggerLabels ? 2 : 0)) * tickSpacing + (tickSpacing - 0.5D) * -1.0D * colorWidth;
    double y = thumb.getValue();
    // A fresh spring is built from the thumb's current value and the new target x, so the thumb
    // animates from where it is now.
    thumb = new Spring(0.15D, y, x + (staggerLabels ? 0.5D : 0.0D));
    thumb.update();
    
    // Callers assign committedIndex only after this call, so here the gradient still runs from the
    // previously committed color to the new one.
    selectedSegment = new Gradient(0.15D, colors[committedIndex], colors[selectedIndex]);
    selectedSegment.update();
  }
  
  @Override
  public void paint()
  {
    // The drag is applied before drawing, so a color picked this frame is already matched when the
    // thumb position is worked out below.
    applyMousePosition();
    
    TextRenderer textRenderer = textRendererFor(labelScale);
    double fontHeight = textRenderer.getStringWidth(getLabel());
    labelExtent = textRenderer.getCachedStringWidth(getLabel());
    
    // The bar row sits 12.5 below the top, plus the value measured from the label just above.
    double y = getY() + 12.5D + fontHeight;
    
    double x = 5.0D;
    
    double scaledX = getWidth() - 10.0D - colors.length * 0.5D;
    double colorWidth = scaledX / colors.length;
    // Dividing selectedIndex by this gives the same 0..1 fraction that updateGeometry uses.
    double length = getMaximum() - 1.0D;
    
    textRenderer.drawStringPacked(getLabel(), getX() + 5.0D, getY() + 5.0D, labelColor);
    if (staggerLabels)
    {
      // the segment under the thumb is drawn wider in the highlight color
      colorWidth = (scaledX - (staggerLabels ? 2 : 0)) / colors.length;
      for (int i = 1; i < colors.length + 1; i++)
      {
        if (i - 1.0D == indexAt(thumb.getValue().doubleValue())) {
          RenderUtils.drawFilledRectFloat(getX() + x - (staggerLabels ? 1 : 0), y, colorWidth + 1.0D, 1.0D, 
              getHighlightColor());
          x += colorWidth + 2.5D;
        }
        else
        {
          // With i running from 1 to n over the range 0..n, colorAt(i) lands in (i−1, i] and
          // yields colors[i−1]; for example, i = 1 gives colors[0].
          RenderUtils.drawFilledRectFloat(getX() + x, y, colorWidth, 1.0D, colorAt(i));
          x += colorWidth + 0.5D;
        }
      }
    } else {
      for (int i = 1; i < colors.length + 1; i++)
      {
        RenderUtils.drawFilledRectFloat(getX() + x, y, colorWidth, 1.0D, colorAt(i));
        
        // Small 0.5-wide caps, dropped 0.25, are added just left of the first swatch and just
        // right of the last.
        if (i == 1.0D)
        {
          RenderUtils.drawFilledRect(getX() + x - 0.5D, y + 0.25D, 0.5D, 1.0D, colorAt(i));
        }
        else if (i == colors.length)
        {
          RenderUtils.drawFilledRect(getX() + x + colorWidth, y + 0.25D, 0.5D, 1.0D, colorAt(i));
        }
        
        x += colorWidth + 0.5D;
      }
    }
    
    double thumbValue = 0.5D;
    // Calling ensureInitialized here can reset the selection to the middle swatch when nothing
    // matches. The thumb then stays at 0.5, the centre of the row.
    if (!ensureInitialized()) {
      thumbValue = colorModel != null ? selectedIndex / length : 0.0D;
    }
    
    // The thumb x uses the same centring formula as updateGeometry, with the fraction taken from
    // the current selection.
    bounds = createBounds(getX() + 5.0D + (getWidth() - 10.0D + (staggerLabels ? 2 : 0)) * thumbValue + (thumbValue - 0.5D) * -1.0D * colorWidth, 
      y + 0.5D, track
      .getLength() / 2.0D);
    
    paintHandle();
  }
  
  protected void paintHandle() {
    // With no matching swatch, two labels are layered: white first, then the text color, each
    // shrunk by 2 and 4. With a match, one label is drawn in the gradient's current color.
    if (ensureInitialized())
    {
      RenderUtils.drawTextDouble(stringSite0(247, 305671895836380L), 
        getX() + thumb.getValue().floatValue() - 3.5D, bounds.getY() + bounds.getHeight() / 2.0D, bounds
        .getWidth() - 2.0D, bounds.getHeight() - 2.0D, Color.WHITE);
      RenderUtils.drawTextDouble(stringSite1(248, 305671895836380L), 
        getX() + thumb.getValue().floatValue(), bounds.getY() + bounds.getHeight() / 2.0D, bounds
        .getWidth() - 4.0D, bounds.getHeight() - 4.0D, Palette.text);
    }
    else
    {
      RenderUtils.drawTextDouble(stringSite2(249, 305671895836380L), 
        getX() + thumb.getValue().floatValue() - 3.5D, bounds.getY() + bounds.getHeight() / 2.0D, bounds
        .getWidth() - 2.0D, bounds.getHeight() - 2.0D, selectedSegment.getColor());
    }
  }
  
  public Rect2 getBounds()
  {
    return bounds;
  }
  
  /**
   * Returns false as soon as any swatch matches the model. When none matches, the selection is
   * reset to the middle swatch, the geometry is retargeted, the selection is committed, and the
   * method returns true. Integer division happens before Math.round, so 5 colors select index 2.
   * The colors array must not be empty, because updateGeometry reads colors[selectedIndex].
   */
  public boolean ensureInitialized()
  {
    if (suspended) {
      return true;
    }
    for (int i = 0; i < colors.length; i++)
    {
      if (colorModel.matches(colors[i])) {
        return false;
      }
    }
    selectedIndex = Math.round(colors.length / 2);
    updateGeometry();
    committedIndex = selectedIndex;
    return true;
  }
  
  public ColorStopSlider(String label, HsbColorSetting colorModel, Color[] colors) {
    // colorModel is stored and bound before colors and maximum are set, but syncSelection runs
    // last, once everything it reads is in place.
    super(label);
    this.colorModel = colorModel;
    bindModel(colorModel);
    this.colors = colors;
    
    maximum = colors.length;
    stepSize = ((maximum - minimum) / 100.0D);
    
    syncSelection();
  }
  
  public void syncSelection()
  {
    // When several swatches match the model, the loop runs to the end, so the last matching index
    // wins.
    if (!ensureInitialized()) {
      for (int i = 0; i < colors.length; i++)
      {
        if (colorModel.matches(colors[i]))
        {
          selectedIndex = i;
          // Geometry is rebuilt only on an actual change, so the thumb spring is not restarted on
          // every frame.
          if (selectedIndex != committedIndex)
          {
            updateGeometry();
          }
          committedIndex = selectedIndex;
        }
      }
    }
  }
  
  @Override
  public double getPreferredWidth()
  {
    return 110.0D;
  }
  
  @Override
  public double getPreferredHeight()
  {
    return 20.0D;
  }
  
  public double getMaximum()
  {
    return maximum;
  }
  
  public double getMinimum()
  {
    return minimum;
  }
  
  @Override
  public void refresh() {}
  
  @Override
  public void handlePress(CallSiteLinker registry)
  {
    // The hit area spans the whole widget width but only the thumb row's height, so a press
    // anywhere along the bar starts a drag.
    Rect2 area = new Rect2(getX(), bounds.getY(), getWidth(), bounds.getHeight());
    if (area.contains(registry.getSlot(), registry.getIndex()))
    {
      // A press clears the suspended state and unlinks the model, records the screen size in
      // origin, and sets visible so that applyMousePosition starts following the mouse.
      setSuspended(false);
      colorModel.setLinked(false);
      origin = GLColor.getScreenSize();
      visible = true;
    }
  }
  
  public void setMaximum(double max)
  {
    maximum = max;
  }
  
  public double getCurve()
  {
    return curve;
  }
  
  public void setCurve(double curve)
  {
    this.curve = curve;
  }
  
  public void setMinimum(double min)
  {
    minimum = min;
  }
  
  public void setSuspended(boolean suspended)
  {
    this.suspended = suspended;
  }
  
  public void setStaggerLabels(boolean staggerLabels)
  {
    this.staggerLabels = staggerLabels;
  }
  
  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    // Enabling or disabling also clears the suspended state, so the next paint matches against the
    // model again.
    suspended = false;
  }
  
  public Spring getThumb()
  {
    return thumb;
  }
  
  public int getSelectedIndex()
  {
    return selectedIndex;
  }
  
  public Color colorAt(double pos)
  {
    // The range [minimum, maximum] is split into one equal interval per color. Each interval is
    // open on the left and closed on the right.
    double width = (getMaximum() - getMinimum()) / colors.length;
    double myMinimum = getMinimum();
    Color color = Color.BLACK;
    
    boolean found = false;
    for (int i = 0; i < colors.length; i++)
    {
      double v1 = myMinimum + i * width;
      double v2 = myMinimum + (i + 1) * width;
      
      if ((pos > v1) && (pos <= v2)) {
        color = colors[i];
        found = true;
        break;
      }
    }
    
    // A value at or below minimum gives the first color; any other value outside every interval
    // gives the last.
    if (!found) {
      if (pos <= myMinimum) {
        color = colors[0];
      } else
        color = colors[(colors.length - 1)];
    }
    return color;
  }
  
  public void selectColor(int index)
  {
    Color color = colors[index];
    // Only the model changes here; selectedIndex follows on the next syncSelection.
    colorModel.setColor(color);
  }
  
  public void selectMiddle()
  {
    colorModel.setLinked(false);
    int index = Math.round(colors.length / 2);
    
    colorModel.setColor(colors[index]);
    // committedIndex is left as it was, so the gradient built next blends from the old committed
    // color to the middle one.
    selectedIndex = index;
    
    updateGeometry();
    
    setSuspended(false);
  }
  
  public double getLabelExtent()
  {
    return labelExtent;
  }
  
  // decoded lookup entries and the classes, fields and methods resolved from them
  private static final String[] decodedNames;
  /**
   * Each slot holds a String until resolved, then the Class, Field or Method found for it;
   * decodedNames holds the decoded text for the same index.
   */
  private static final Object[] resolvedCache = new Object[5];
  
  static {
    // decodedNames must exist before initDefaults writes into it.
    decodedNames = new String[5];
    initDefaults();
  }
  
  private static void initDefaults()
  {
    Object[] cache = resolvedCache;
    cache[0] = "";
    cache[1] = int.class;
    // Slot 1 starts out already resolved to int.class with its name set. Because its cached value
    // is not a String, decodeEntry and resolveClass return it without decoding.
    decodedNames[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }
  
  private static Class resolveClass(long key)
  {
    // The key's high bits pick the slot. A slot still holding a String is loaded by its decoded
    // name and replaced by the Class, so each class is looked up once.
    int index = decodeEntry(key);
    Object cached = resolvedCache[index];
    Class type;
    try {
      if (cached instanceof String) {
        type = Class.forName(decodedNames[index]);
        resolvedCache[index] = type;
        return type;
      }
    } catch (Exception exception) {
      // Any lookup failure surfaces as a RuntimeException carrying only the exception text.
      throw new RuntimeException(exception.toString());
    }
    type = (Class) cached;
    return type;
  }
  
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
  {
    // The site starts out pointing at dispatch, with lookup, site, name and type pre-bound and the
    // call's own arguments collected into an Object[]. The first call through the site therefore
    // resolves and relinks it.
    MutableCallSite site = new MutableCallSite(type);
    try {
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
          .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
      return site;
    } catch (Exception exception) {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
          .append(type.toString()).toString(), exception);
    }
  }
  
  private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args)
  {
    try
    {
      // The last argument of every call through such a site is the long key that names the member
      // to bind.
      MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)args[(args.length - 1)]).longValue());
      
      // The resolved handle replaces the site's target, so later calls skip dispatch; this first
      // call is served by spreading the collected arguments into it.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return handle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  /**
   * Checks the type's own declared fields, then its interfaces depth-first; superclasses are
   * walked by the caller.
   */
  private static Field findFieldInHierarchy(Class<?> type, String name, Class<?> fieldType) {
    Field field = findDeclaredField(type, name, fieldType);
    if (field != null) return field;
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null)
      for (int i = 0; i < interfaces.length; i++) {
        Field inherited = findFieldInHierarchy(interfaces[i], name, fieldType);
        if (inherited != null) {
          return inherited;
        }
      }
    return null;
  }
  
  /**
   * Matches on name, on return type by identity, on parameter count, and on each parameter type
   * exactly, with no subtype matching. The first hit in getDeclaredMethods order wins.
   */
  private static Method findDeclaredMethod(Class<?> type, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes)
  {
    Method[] methods = type.getDeclaredMethods();
    for (int j = 0; j < methods.length; j++) {
      Method method = methods[j];
      if ((method.getName().equals(name)) && 
        (method.getReturnType() == returnType)) {
        Class[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length == paramCount) {
          int i = 0;
          while (i < paramCount) { if (parameterTypes[i] != paramTypes[i]) break;
            i++;
          }
          
          // Stopping early means a parameter differed, so the search moves on to the next method.
          if (i < paramCount) {
            continue;
          }
          return method;
        }
      }
    }
    
    return null;
  }
  
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key)
  {
    // the first character of the name tells a field access from a method call
    char kind = name.charAt(0);
    Field field = null;
    Method method = null;
    MethodHandle handle = null;
    try {
      // Four marker characters select a field getter, field setter, static getter or static
      // setter. Any other first character resolves a method instead.
      if ((kind == '\u00f4') || (kind == '\u00e0') || (kind == '\u00c7') || (kind == '\u00d5')) {
        field = getStarter(key);
        Class owner = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();
        if (kind == '\u00f4') {
          handle = lookup.findGetter(owner, fieldName, fieldType);
        } else if (kind == '\u00e0') {
          handle = lookup.findSetter(owner, fieldName, fieldType);
        } else if (kind == '\u00c7') {
          handle = lookup.findStaticGetter(owner, fieldName, fieldType);
        } else {
          handle = lookup.findStaticSetter(owner, fieldName, fieldType);
        }
      } else {
        method = resolveMethod(key);
        Class owner = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        
        // Marker 'o' binds a virtual method and 'm' a static one; anything else binds a special
        // call with the owner as the caller class.
        if (kind == 'o')
          handle = lookup.findVirtual(owner, methodName, methodType);
        else if (kind == 'm')
          handle = lookup.findStatic(owner, methodName, methodType);
        else {
          handle = lookup.findSpecial(owner, methodName, methodType, owner);
        }
      }
      // A trailing long parameter is added and ignored, so the handle accepts the key that every
      // call through the site still passes.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
    } catch (Exception exception) {
      StringBuilder builder = new StringBuilder();
      builder.append(exception.getClass().getName()).append(" : ")
        .append(field != null ? field.toString() : method != null ? method
        .toString() : " null ").append(" : ").append(exception.toString());
      throw new RuntimeException(builder.toString());
    }
  }
  
  private static int decodeEntry(long key) {
    // The top 18 bits of the key give the slot. A slot already decoded, or no longer holding a
    // String, returns at once.
    int i = (int)(key >>> 46);
    if (decodedNames[i] != null)
      return i;
    Object encoded = resolvedCache[i];
    if (!(encoded instanceof String))
      return i;
    int m = 0;
    // Six key bits select an offset from this table; value 63 falls to the default.
    switch ((int)(key >>> 42 & 0x3F)) {
    case 0: 
      m = 5;
      break;
    
    case 1: 
      m = 63;
      break;
    
    case 2: 
      m = 24;
      break;
    
    case 3: 
      m = 19;
      break;
    
    case 4: 
      m = 17;
      break;
    
    case 5: 
      m = 15;
      break;
    
    case 6: 
      m = 31;
      break;
    
    case 7: 
      m = 16;
      break;
    
    case 8: 
      m = 53;
      break;
    
    case 9: 
      m = 43;
      break;
    
    case 10: 
      m = 28;
      break;
    
    case 11: 
      m = 48;
      break;
    
    case 12: 
      m = 37;
      break;
    
    case 13: 
      m = 51;
      break;
    
    case 14: 
      m = 13;
      break;
    
    case 15: 
      m = 42;
      break;
    
    case 16: 
      m = 39;
      break;
    
    case 17: 
      m = 7;
      break;
    
    case 18: 
      m = 59;
      break;
    
    case 19: 
      m = 29;
      break;
    
    case 20: 
      m = 0;
      break;
    
    case 21: 
      m = 47;
      break;
    
    case 22: 
      m = 1;
      break;
    
    case 23: 
      m = 32;
      break;
    
    case 24: 
      m = 58;
      break;
    
    case 25: 
      m = 40;
      break;
    
    case 26: 
      m = 49;
      break;
    
    case 27: 
      m = 54;
      break;
    
    case 28: 
      m = 3;
      break;
    
    case 29: 
      m = 2;
      break;
    
    case 30: 
      m = 25;
      break;
    
    case 31: 
      m = 18;
      break;
    
    case 32: 
      m = 55;
      break;
    
    case 33: 
      m = 4;
      break;
    
    case 34: 
      m = 33;
      break;
    
    case 35: 
      m = 27;
      break;
    
    case 36: 
      m = 36;
      break;
    
    case 37: 
      m = 8;
      break;
    
    case 38: 
      m = 38;
      break;
    
    case 39: 
      m = 56;
      break;
    
    case 40: 
      m = 60;
      break;
    
    case 41: 
      m = 14;
      break;
    
    case 42: 
      m = 44;
      break;
    
    case 43: 
      m = 46;
      break;
    
    case 44: 
      m = 22;
      break;
    
    case 45: 
      m = 11;
      break;
    
    case 46: 
      m = 57;
      break;
    
    case 47: 
      m = 20;
      break;
    
    case 48: 
      m = 21;
      break;
    
    case 49: 
      m = 52;
      break;
    
    case 50: 
      m = 35;
      break;
    
    case 51: 
      m = 10;
      break;
    
    case 52: 
      m = 6;
      break;
    
    case 53: 
      m = 62;
      break;
    
    case 54: 
      m = 12;
      break;
    
    case 55: 
      m = 50;
      break;
    
    case 56: 
      m = 30;
      break;
    
    case 57: 
      m = 23;
      break;
    
    case 58: 
      m = 45;
      break;
    
    case 59: 
      m = 34;
      break;
    
    case 60: 
      m = 61;
      break;
    
    case 61: 
      m = 9;
      break;
    
    case 62: 
      m = 26;
      break;
    
    default: 
      m = 41;
    }
    
    int keyOffset = m;
    
    // Six 7-bit groups of the key's low 42 bits, each reduced by the offset and wrapped into
    // 0..127, form a repeating mask. For example, a group of 3 with an offset of 5 gives 126.
    int[] activation = new int[6];
    for (int j = 0; j < activation.length; j++) {
      int a = (int)(key >>> 7 * (5 - j) & 0x7F) - keyOffset;
      if (a < 0)
        a += 128;
      activation[j] = a;
    }
    char[] chars = ((String)encoded).toCharArray();
    for (int j = 0; j < chars.length; j++)
    {
      int mask = activation[(j % activation.length)];
      // A zero mask value ends the XOR, leaving the rest of the characters as stored.
      if (mask == 0) break;
      chars[j] = ((char)(chars[j] ^ mask));
    }
    decodedNames[i] = new String(chars);
    return i;
  }
  
  private static Field getStarter(long key) {
    int index = decodeEntry(key);
    Object cached = resolvedCache[index];
    if (cached instanceof String) {
      String entry = decodedNames[index];
      // Entries are split on character code 8 into an owner class key (base 36), a field name and
      // a field type key (base 36).
      int start = entry.indexOf(8);
      Class owner = resolveClass(Long.parseLong(entry.substring(0, start), 36));
      start++;
      int end = entry.indexOf(8, start);
      String name = entry.substring(start, end);
      end++;
      Class fieldType = resolveClass(Long.parseLong(entry.substring(end), 36));
      Class current = owner;
      // The search covers the owner, its interfaces, then each superclass in turn up to
      // java.lang.Object, where it fails. An interface, whose superclass is null, continues with a
      // class resolved from a fixed key.
      while (true)
      {
        Field field = findDeclaredField(current, name, fieldType);
        if (field != null) {
          // Storing the Field over the String means later calls skip parsing and searching.
          resolvedCache[index] = field;
          return field;
        }
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Field inherited = findFieldInHierarchy(interfaces[i], name, fieldType);
            if (inherited != null) {
              resolvedCache[index] = inherited;
              return inherited;
            }
          }
        }
        if (current.getName().equals("java.lang.Object")) {
          StringBuffer buffer = new StringBuffer();
          buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
            .append(' ').append(name);
          throw new RuntimeException(buffer.toString());
        }
        current = current.getSuperclass();
        if (current == null)
          current = resolveClass(249480611390790L);
      }
    }
    return (Field)cached;
  }
  
  private static Method resolveMethod(long key) {
    int index = decodeEntry(key);
    Object cached = resolvedCache[index];
    if (cached instanceof String) {
      String entry = decodedNames[index];
      int start = entry.indexOf(8);
      Class owner = resolveClass(Long.parseLong(entry.substring(0, start), 36));
      start++;
      int end = entry.indexOf(8, start);
      String name = entry.substring(start, end);
      // the remaining parts are the parameter types followed by the return type
      int count = -1;
      int position = end;
      do {
        count++;
        position++;
      } while ((position = entry.indexOf(8, position)) > -1);
      int paramCount = count - 1;
      Class[] paramTypes = new Class[paramCount];
      Class returnType = null;
      int partStart = end + 1;
      for (int i = 0; i < count; i++) {
        int partEnd = entry.indexOf(8, partStart);
        // Each parsed class is kept as returnType, so the last part becomes the return type while
        // earlier parts fill paramTypes.
        returnType = resolveClass(Long.parseLong(entry.substring(partStart, partEnd), 36));
        if (i < paramCount) {
          paramTypes[i] = returnType;
        }
        partStart = partEnd + 1;
      }
      Class current = owner;
      // The superclass chain is searched first, then the interfaces of each class in that chain,
      // recursively.
      while (true) {
        Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
        if (method != null) {
          resolvedCache[index] = method;
          return method;
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        if ((current = current.getSuperclass()) == null) {
          resolveClass(249480611390790L);
          break;
        }
      }
      Class searched = owner;
      while (true) {
        Class[] interfaces;
        if ((interfaces = searched.getInterfaces()) != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Method method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
            if (method != null) {
              resolvedCache[index] = method;
              return method;
            }
          }
        }
        if (searched.getName().equals("java.lang.Object")) {
          break;
        }
        if ((searched = searched.getSuperclass()) == null) {
          searched = resolveClass(249480611390790L);
        }
      }
      // When nothing matches, the error lists the owner, return type, name and parameter types.
      StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
        .append(name).append('(');
      int i = 0;
      while (i < paramCount) {
        buffer.append(paramTypes[i].getName());
        if (++i < paramCount) {
          buffer.append(", ");
        }
      }
      buffer.append(')');
      throw new RuntimeException(buffer.toString());
    }
    return (Method)cached;
  }
  
  /**
   * Depth-first through the interfaces this type extends.
   */
  private static Method findMethodInHierarchy(Class<?> type, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
    Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
    if (method != null) {
      return method;
    }
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null)
      for (int i = 0; i < interfaces.length; i++) {
        Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
        if (inherited != null) {
          return inherited;
        }
      }
    return null;
  }
  
  private static Field findDeclaredField(Class<?> type, String name, Class<?> fieldType)
  {
    for (Field field : type.getDeclaredFields()) {
      if (field.getName().equals(name) && field.getType() == fieldType) {
        return field;
      }
    }
    return null;
  }
  
  private static RenderException wrapError(RenderException error)
  {
    return error;
  }
  
  /**
   * The unchecked cast lets any throwable, including checked ones, propagate unchanged. The return
   * type lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
  private static MethodHandle dispatchHandle()
  {
    // Cell 0 is filled once: compareAndSet keeps the first stored result. A lookup failure is
    // stored as a LinkageError and rethrown on every get.
    CallSiteCache linked = CallSiteCache.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(0, MethodHandles.lookup().findStatic(ColorStopSlider.class, "", dispatchType()), null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteCache.keep(0, null, CallSiteCache.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(0, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  
  private static MethodType dispatchType()
  {
    // The parameter list mirrors dispatch's own signature.
    Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
        Object[].class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  private static MethodHandle bootstrapHandle()
  {
    CallSiteCache linked = CallSiteCache.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(2, MethodHandles.lookup().findStatic(ColorStopSlider.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteCache.keep(2, null, CallSiteCache.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  
  private static MethodType bootstrapType()
  {
    // The parameter list mirrors bootstrap's own signature.
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType stringSiteType()
  {
    Class<?>[] parameters = { int.class, long.class };
    return MethodType.methodType(String.class, parameters);
  }
  
  private static String stringSite0(int slot, long key)
  {
    // Each string helper owns one cell (1, 3 or 4), so each gets its own call site, built once.
    // invokeExact requires the target to keep the exact (int, long) String type.
    CallSiteCache linked = CallSiteCache.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(1, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(1, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }
  
  private static String stringSite1(int slot, long key)
  {
    CallSiteCache linked = CallSiteCache.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }
  
  private static String stringSite2(int slot, long key)
  {
    CallSiteCache linked = CallSiteCache.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }
  
  /**
   * Holds either a linked value or the LinkageError met while linking, one per cell index 0 to 4.
   */
  private static final class CallSiteCache
  {
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
    
    final Object value;
    
    final LinkageError error;
    
    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static CallSiteCache keep(int cell, Object value, LinkageError error) {
      // Only an empty cell is written; a thread that loses the race returns the value another
      // thread stored.
      cells.compareAndSet(cell, null, new CallSiteCache(value, error));
      return cells.get(cell);
    }
    
    Object get() {
      if (error != null) throw error;
      return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        // The bootstrap result must be a CallSite whose target type equals the requested type,
        // passed as arguments[2].
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        // Errors pass through unchanged; any other throwable is wrapped as a BootstrapMethodError.
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap must take at least two parameters, the first a Lookup; its result is
        // passed through an identity handle of the class given as arguments[2].
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap
          .invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned as is. Otherwise the reflective exception is mapped to
      // the matching LinkageError subclass, later checks overriding earlier ones, with the
      // original cause attached.
      if ((thrown.getCause() instanceof LinkageError)) return (LinkageError)thrown.getCause();
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) error = new IllegalAccessError(thrown.getMessage());
      if ((thrown instanceof NoSuchMethodException)) error = new NoSuchMethodError(thrown.getMessage());
      if ((thrown instanceof NoSuchFieldException)) error = new NoSuchFieldError(thrown.getMessage());
      error.initCause(thrown.getCause() == null ? thrown : 
        thrown.getCause());
      return error;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      throw (T) thrown;
    }
  }
}
