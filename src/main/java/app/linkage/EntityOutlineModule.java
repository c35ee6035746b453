package app.linkage;

import com.google.common.collect.Lists;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class EntityOutlineModule extends EventFilter<ThemedPanel2>
{
    
    // Set once an entity of the target kind has been attacked.
    private boolean attacked = false;

    // Number of attacks on entities of the target kind.
    private int hitCount;

    // True while an outline is drawn; the matching entity events are cancelled meanwhile.
    private boolean rendering;
    
    private boolean pendingRender;
    
    private boolean wasEnabled;

    public EntityOutlineModule(ThemedPanel2 parent, String name)
    {
        super(parent, name);
    }

    public boolean isRendering()
    {
        return this.rendering;
    }

    @MethodHint
    public void onEntityEvent(RenderResultEvent event)
    {
        if (GameState.isLoading())
            return;
        
        if (AppController.current.getFilter().matches(event.getEntity()) && ((ThemedPanel2) this.getParent()).enableToggle.getValue())
            return;

        if (((ThemedPanel2) this.getParent()).dragToggle.getValue() && ((ThemedPanel2) this.getParent()).focusToggle.getValue() && !AppController.current.getSelfFilter().matches(event.getEntity().getCustomName()))
            return;

        if (((ThemedPanel2) this.getParent()).dragToggle.getValue() && !((ThemedPanel2) this.getParent()).focusToggle.getValue() && !AppController.current.getFilter().check(event.getEntity(), false) )
            return;

        if (event.getState().isCancelled())
            return;

        if (this.rendering)
        {
            event.setResult(0);
            event.setCanceled(true);
        }

    }

    @MethodHint
    public void onClientPlayerEvent(ClientRenderEvent event)
    {
        if (GameState.isLoading())
            return;
        
        if (AppController.current.getFilter().matches(event.getClientPlayer()) && ((ThemedPanel2) this.getParent()).enableToggle.getValue())
            return;

        if (((ThemedPanel2) this.getParent()).dragToggle.getValue() && ((ThemedPanel2) this.getParent()).focusToggle.getValue() && !AppController.current.getSelfFilter().matches(event.getClientPlayer().getCustomName()))
            return;

        if (((ThemedPanel2) this.getParent()).dragToggle.getValue() && !((ThemedPanel2) this.getParent()).focusToggle.getValue() && !AppController.current.getFilter().check((Entity2) event.getClientPlayer(), false) )
            return;

        if (event.getState().isCancelled())
            return;

        if (this.rendering)
            event.setCanceled(true);

    }

    @MethodHint
    public void onEntityTargetEvent(EntityTargetEvent event)
    {
        if (GameState.isLoading())
            return;
        
        if (AppController.current.getFilter().matches(event.getEntity()) && ((ThemedPanel2) this.getParent()).enableToggle.getValue())
            return;

        if (((ThemedPanel2) this.getParent()).dragToggle.getValue() && ((ThemedPanel2) this.getParent()).focusToggle.getValue() && !AppController.current.getSelfFilter().matches(event.getEntity().getCustomName()))
            return;

        if (((ThemedPanel2) this.getParent()).dragToggle.getValue() && !((ThemedPanel2) this.getParent()).focusToggle.getValue() && !AppController.current.getFilter().check(event.getEntity(), false) )
            return;

        if (event.getState().isCancelled())
            return;

        TextField2 player = event.getPlayer();
        Entity2 target = event.getEntity();
        if (target.equals(player))
            return;

        if (this.rendering)
            event.setCanceled(true);

    }

    @MethodHint
    public void onTick(TickEvent event)
    {
        if (Settings.getGlobal().isActive())
        {
            ((ThemedPanel2) this.getParent()).graph.setValue(((ThemedPanel2) this.getParent()).listBinding);
            AppController.current.getNotifier().pushInfo(decodeLabel(9292, 302867766695099L), decodeText(9293, 302867766695099L), 5000L);
        }
    }

    @MethodHint
    public void onAttackEvent(AttackEvent event)
    {
        if (GameState.isLoading())
            return;
        
        if (this.getParent().resolveColor(event.getPlayer(), event.getEntity()) == null)
            return;

        if (this.rendering && Config3.getCachedValue() == 13)
        {
            GLColor.getScaledWidth();
            MutableColor color = new MutableColor(((ThemedPanel2) this.getParent()).colorScheme.getColor());
            GLColor.setColorIfChanged(color);
            GLColor.getScaledHeight();
            return;
        }

        if (event.getEntity().matchesKind(Constants.EXCLUDED_KIND))
            return;

        if (!event.getEntity().matchesKind(Constants.TARGET_KIND))
            return;

        this.attacked = true;
        this.hitCount = this.hitCount + 1;
    }

    @MethodHint
    public void onRender(RenderEvent2 event)
    {
        if (GameState.isLoading())
            return;
        
        // Up to 13 the outlines are only drawn after ten attacks on a target kind
        if (Config3.getCachedValue() <= 13 && (!this.attacked || hitCount < 10))
            return;

        TextField2 player = event.getPlayer();
        World partitionManager = event.getWorld();
        StencilManager.flushStencil();

        int callList = GL11.glGenLists(1);
        StencilManager instance = StencilManager.getInstance();
        instance.push();
        GL11.glPushMatrix();
        GLColor.getScaledWidth();
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean texture2D = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        boolean lighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
        boolean lineSmoothing = GL11.glIsEnabled(GL11.GL_LINE_SMOOTH);
        boolean alphaTest = GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
        GlState.disableDepthTest();

        StencilManager stencilManager = StencilManager.getInstance();
        stencilManager.beginStencil(true);

        GL11.glNewList(callList, 4864);

        for (Object raw : partitionManager.getLoadedEntities())
        {

            Entity2 next = new Entity2(raw);
            MutableColor color = this.getParent().resolveColor(event.getPlayer(), next);

            if (color == null)
                continue;

            if (((ThemedPanel2) this.getParent()).dragToggle.getValue() && ((ThemedPanel2) this.getParent()).focusToggle.getValue() && !AppController.current.getSelfFilter().matches(next.getCustomName()))
                continue;

            if (((ThemedPanel2) this.getParent()).dragToggle.getValue() && !((ThemedPanel2) this.getParent()).focusToggle.getValue() && !AppController.current.getFilter().check(next, false) )
                continue;

            if (next.equals(player))
                continue;

            if (!next.matchesKind(Constants.TARGET_KIND))
                continue;

            double prevPosX = next.getPrevPosZ();
            double prevPosY = next.getPrevPosY();
            double prevPosZ = next.getPrevPosX();

            prevPosX += (next.getPosX2() - prevPosX) * event.getTicks() - CameraState.getInterpolatedYaw();
            prevPosY += (next.getPosY() - prevPosY) * event.getTicks() - CameraState.getLastYaw();
            prevPosZ += (next.getPosZ() - prevPosZ) * event.getTicks() - CameraState.getLastPitch();
            boolean prev = next.isInLava();
            next.setInvisible(false);
            GL11.glPushMatrix();
            GL11.glLineWidth(3.0F);
            GL11.glEnable(2848);
            GlState.enableAlphaTest();
            GlState.disableTexture2D();
            GlState.disableLighting();
            event.getTransform().setDepthOffset(0.0D);
            ListBinding mobEsp = new ListBinding<>(Settings.getValueHolder().forEntity(next).getBinding());
            if (mobEsp.isAvailable())
            {
                this.rendering = true;

                ArrayList portalPairs = null;
                if (Config3.getCachedValue() > 13)
                {
                    List getSettings = mobEsp.getItems();
                    portalPairs = Lists.newArrayList(getSettings);
                    getSettings.clear();
                }

                try
                {
                    GLColor.setColor(color.toArgb());
                    mobEsp.render(next, prevPosX, prevPosY, prevPosZ, event.getTicks(), event.getTicks());
                    if (Config3.getCachedValue() > 13)
                    {
                        mobEsp.setItems(portalPairs);
                    }

                }
                catch (HookException grc)
                {
                    throw grc;
                }

                this.rendering = false;
            }

            next.setInvisible(prev);
            GlState.enableLighting();
            GlState.disableBlend();
            GlState.enableTexture2D();
            event.getTransform().restoreDepthOffset(1.0D);
            GL11.glPopMatrix();
        }
        
        try
        {
            GlState.enableAlphaTest();
            GlState.disableTexture2D();
            GlState.disableLighting();
            event.getTransform().setDepthOffset(0.0D);
            
            GL11.glEndList();
            GL11.glPolygonMode(1032, 6913);
            GL11.glCallList(callList);
            GL11.glPolygonMode(1032, 6912);
            GL11.glCallList(callList);
            stencilManager.beginStencil(false);
            GL11.glPolygonMode(1032, 6914);
            GL11.glCallList(callList);
            stencilManager.setEqualFunc();
            GL11.glPolygonMode(1032, 6913);
            GL11.glCallList(callList);
            GL11.glPolygonMode(1032, 6912);
            GL11.glCallList(callList);
            GL11.glPolygonMode(1032, 6914);
            stencilManager.pop();
            GlState.setCapability(GL11.GL_DEPTH_TEST, depth);
            GL11.glDeleteLists(callList, 1);
            GlState.setCapability(GL11.GL_LIGHTING, lighting);
            GlState.setCapability(GL11.GL_BLEND, blend);
            GlState.setCapability(GL11.GL_TEXTURE_2D, texture2D);
            if (lineSmoothing)
            {
                GL11.glEnable(GL11.GL_LINE_SMOOTH);
            } else
            {
                GL11.glDisable(GL11.GL_LINE_SMOOTH);
            }
            GlState.setCapability(GL11.GL_ALPHA_TEST, alphaTest);
            event.getTransform().restoreDepthOffset(1.0D);
            GL11.glPopMatrix();
        }
        catch (HookException grc)
        {
            throw grc;
        }
        GLColor.getScaledHeight();
    }

    private static final String[] decodedNames = new String[5];
    private static final Object[] resolvedCache = new Object[5];

    private static void initNameTable()
    {
        Object[] cache = resolvedCache;
        cache[0] = "";
        cache[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    static
    {
        initNameTable();
    }

    @SuppressWarnings("unused")
    private static final class CallSiteLinkage
    {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(4);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error)
        {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get()
        {
            if (error != null)
            {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args)
        {
            try
            {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) site;
                if (!callSite.getTarget().type().equals(args[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e)
            {
                throw e;
            } catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                Object constant = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(constant);
            } catch (Error e)
            {
                throw e;
            } catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause)
        {
            if (cause.getCause() instanceof LinkageError)
            {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
            {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException)
            {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException)
            {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            throw (T) t;
        }
    }

    private static String decodeLabel(int index, long stamp)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null)
        {
            try
            {
                Object site = CallSiteLinkage.site(createCallSiteHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = CallSiteLinkage.keep(1, site, null);
            } catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }

        try
        {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(index, stamp);
        } catch (Throwable t)
        {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeText(int index, long stamp)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null)
        {
            try
            {
                Object site = CallSiteLinkage.site(createCallSiteHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = CallSiteLinkage.keep(3, site, null);
            } catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }

        try
        {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(index, stamp);
        } catch (Throwable t)
        {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle createCallSiteHandle()
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null)
        {
            try
            {
                MethodHandle handle = MethodHandles.lookup().findStatic(
                        EntityOutlineModule.class, "", createCallSiteType());
                linkage = CallSiteLinkage.keep(2, handle, null);
            } catch (ReflectiveOperationException error)
            {
                linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodHandle linkInvokeHandle()
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null)
        {
            try
            {
                MethodHandle handle = MethodHandles.lookup().findStatic(
                        EntityOutlineModule.class, "", linkInvokeType());
                linkage = CallSiteLinkage.keep(0, handle, null);
            } catch (ReflectiveOperationException error)
            {
                linkage = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType createCallSiteType()
    {
        Class<?>[] params =
        {
            MethodHandles.Lookup.class, String.class, MethodType.class
        };
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType linkInvokeType()
    {
        Class<?>[] params =
        {
            MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
        };
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decodeType()
    {
        Class<?>[] params =
        {
            int.class, long.class
        };
        return MethodType.methodType(String.class, params);
    }

    private static int decodeNameTable(long stamp)
    {
        int index = (int) (stamp >>> 46);
        if (decodedNames[index] != null)
        {
            return index;
        }
        Object cached = resolvedCache[index];
        if (!(cached instanceof String))
        {
            return index;
        }
        int base;
        switch ((int) (stamp >>> 42 & 0x3FL))
        {
            case 1:
                base = 6;
                break;
            case 2:
                base = 8;
                break;
            case 4:
                base = 1;
                break;
            case 6:
                base = 0;
                break;
            case 12:
                base = 12;
                break;
            case 14:
                base = 26;
                break;
            case 0:
                base = 15;
                break;
            case 3:
                base = 57;
                break;
            case 5:
                base = 13;
                break;
            case 7:
                base = 33;
                break;
            case 8:
                base = 28;
                break;
            case 9:
                base = 39;
                break;
            case 10:
                base = 58;
                break;
            case 11:
                base = 36;
                break;
            case 13:
                base = 35;
                break;
            case 15:
                base = 61;
                break;
            case 16:
                base = 54;
                break;
            case 17:
                base = 27;
                break;
            case 18:
                base = 19;
                break;
            case 19:
                base = 43;
                break;
            case 20:
                base = 10;
                break;
            case 21:
                base = 41;
                break;
            case 22:
                base = 14;
                break;
            case 23:
                base = 11;
                break;
            case 24:
                base = 55;
                break;
            case 25:
                base = 46;
                break;
            case 26:
                base = 51;
                break;
            case 27:
                base = 2;
                break;
            case 28:
                base = 49;
                break;
            case 29:
                base = 23;
                break;
            case 30:
                base = 42;
                break;
            case 31:
                base = 53;
                break;
            case 32:
                base = 25;
                break;
            case 33:
                base = 50;
                break;
            case 34:
                base = 34;
                break;
            case 35:
                base = 4;
                break;
            case 36:
                base = 45;
                break;
            case 37:
                base = 20;
                break;
            case 38:
                base = 32;
                break;
            case 39:
                base = 29;
                break;
            case 40:
                base = 7;
                break;
            case 41:
                base = 16;
                break;
            case 42:
                base = 21;
                break;
            case 43:
                base = 44;
                break;
            case 44:
                base = 30;
                break;
            case 45:
                base = 40;
                break;
            case 46:
                base = 47;
                break;
            case 47:
                base = 59;
                break;
            case 48:
                base = 48;
                break;
            case 49:
                base = 62;
                break;
            case 50:
                base = 9;
                break;
            case 51:
                base = 22;
                break;
            case 52:
                base = 37;
                break;
            case 53:
                base = 24;
                break;
            case 54:
                base = 17;
                break;
            case 55:
                base = 5;
                break;
            case 56:
                base = 63;
                break;
            case 57:
                base = 18;
                break;
            case 58:
                base = 52;
                break;
            case 59:
                base = 3;
                break;
            case 60:
                base = 38;
                break;
            case 61:
                base = 60;
                break;
            case 62:
                base = 56;
                break;
            default:
                base = 31;
                break;
        }
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++)
        {
            int delta = (int) (stamp >>> 7 * (5 - i) & 0x7FL) - base;
            if (delta < 0)
            {
                delta += 128;
            }
            keys[i] = delta;
        }
        char[] chars = ((String) cached).toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key = keys[i % keys.length];
            if (key == 0)
            {
                break;
            }
            chars[i] ^= key;
        }
        decodedNames[index] = new String(chars);
        return index;
    }

    private static Class<?> resolveClass(long stamp)
    {
        int index = decodeNameTable(stamp);
        Object cached = resolvedCache[index];
        try
        {
            if (cached instanceof String)
            {
                Class<?> loaded = Class.forName(decodedNames[index]);
                resolvedCache[index] = loaded;
                return loaded;
            }
        } catch (Exception ex)
        {
            throw new RuntimeException(ex.toString());
        }
        return (Class<?>) cached;
    }

    private static Field findDeclaredField(Class<?> owner, String name, Class<?> valueType)
    {
        for (Field candidate : owner.getDeclaredFields())
        {
            if (candidate.getName().equals(name) && candidate.getType() == valueType)
            {
                return candidate;
            }
        }
        return null;
    }

    private static Field findFieldInInterfaces(Class<?> owner, String name, Class<?> valueType)
    {
        Field found = findDeclaredField(owner, name, valueType);
        if (found != null)
        {
            return found;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null)
        {
            for (int i = 0; i < interfaces.length; i++)
            {
                found = findFieldInInterfaces(interfaces[i], name, valueType);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    private static Field resolveField(long stamp)
    {
        int index = decodeNameTable(stamp);
        Object cached = resolvedCache[index];
        if (!(cached instanceof String))
        {
            return (Field) cached;
        }
        String spec = decodedNames[index];
        int bar = spec.indexOf('\b');
        Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, bar), 36));
        bar++;
        int bar2 = spec.indexOf('\b', bar);
        String name = spec.substring(bar, bar2);
        bar2 = bar2 + 1;
        Class<?> valueType = resolveClass(Long.parseLong(spec.substring(bar2), 36));
        Class<?> searchClass = owner;
        while (true)
        {
            Field found = findDeclaredField(searchClass, name, valueType);
            if (found != null)
            {
                resolvedCache[index] = found;
                return found;
            }
            Class<?>[] interfaces = searchClass.getInterfaces();
            if (interfaces != null)
            {
                for (int i = 0; i < interfaces.length; i++)
                {
                    found = findFieldInInterfaces(interfaces[i], name, valueType);
                    if (found != null)
                    {
                        resolvedCache[index] = found;
                        return found;
                    }
                }
            }
            if (searchClass.getName().equals("java.lang.Object"))
            {
                StringBuffer msg = new StringBuffer();
                msg.append("NoSuchFieldException in ").append(owner.getName()).
                        append(' ').append(valueType.getName()).append(' ').append(name);
                throw new RuntimeException(msg.toString());
            }
            searchClass = searchClass.getSuperclass();
            if (searchClass == null)
            {
                searchClass = resolveClass(233786353644235L);
            }
        }
    }

    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType,
            int arity, Class<?>[] signature)
    {
        for (Method candidate : owner.getDeclaredMethods())
        {
            if (candidate.getName().equals(name) && candidate.getReturnType() == returnType)
            {
                Class<?>[] params = candidate.getParameterTypes();
                if (params.length == arity)
                {
                    boolean match = true;
                    for (int i = 0; i < arity; i++)
                    {
                        if (params[i] != signature[i])
                        {
                            match = false;
                            break;
                        }
                    }
                    if (match)
                    {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethodInInterfaces(Class<?> owner, String name, Class<?> returnType,
            int arity, Class<?>[] signature)
    {
        Method found = findDeclaredMethod(owner, name, returnType, arity, signature);
        if (found != null)
        {
            return found;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null)
        {
            for (int i = 0; i < interfaces.length; i++)
            {
                found = findMethodInInterfaces(interfaces[i], name, returnType, arity, signature);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long stamp)
    {
        int index = decodeNameTable(stamp);
        Object cached = resolvedCache[index];
        if (!(cached instanceof String))
        {
            return (Method) cached;
        }
        String spec = decodedNames[index];
        int bar = spec.indexOf('\b');
        Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, bar), 36));
        bar++;
        int bar2 = spec.indexOf('\b', bar);
        String name = spec.substring(bar, bar2);
        int count = -1;
        int scan = bar2;
        do
        {
            count++;
            scan++;
        } while ((scan = spec.indexOf('\b', scan)) > -1);

        Class<?>[] signature = new Class[count - 1];
        Class<?> returnType = null;
        int pos = bar2 + 1;
        for (int i = 0; i < count; i++)
        {
            int next = spec.indexOf('\b', pos);
            returnType = resolveClass(Long.parseLong(spec.substring(pos, next), 36));
            if (i < signature.length)
            {
                signature[i] = returnType;
            }
            pos = next + 1;
        }

        Class<?> searchClass = owner;
        while (true)
        {
            Method found = findDeclaredMethod(searchClass, name, returnType, signature.length, signature);
            if (found != null)
            {
                resolvedCache[index] = found;
                return found;
            }
            if (searchClass.getName().equals("java.lang.Object"))
            {
                break;
            }
            searchClass = searchClass.getSuperclass();
            if (searchClass == null)
            {
                resolveClass(233786353644235L);
                break;
            }
        }
        searchClass = owner;
        while (true)
        {
            Class<?>[] interfaces = searchClass.getInterfaces();
            if (interfaces != null)
            {
                for (int i = 0; i < interfaces.length; i++)
                {
                    Method found = findMethodInInterfaces(interfaces[i], name, returnType,
                            signature.length, signature);
                    if (found != null)
                    {
                        resolvedCache[index] = found;
                        return found;
                    }
                }
            }
            if (searchClass.getName().equals("java.lang.Object"))
            {
                break;
            }
            searchClass = searchClass.getSuperclass();
            if (searchClass == null)
            {
                searchClass = resolveClass(233786353644235L);
            }
        }
        StringBuffer msg = new StringBuffer();
        msg.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
                .append(returnType.getName()).append(' ').append(name).append('(');
        int count2 = 0;
        while (count2 < signature.length)
        {
            msg.append(signature[count2].getName());
            count2++;
            if (count2 < signature.length)
            {
                msg.append(", ");
            }
        }
        msg.append(')');
        throw new RuntimeException(msg.toString());
    }

    private static MethodHandle linkAccessor(MethodHandles.Lookup lookup, MutableCallSite site,
            String kind, MethodType type, long stamp)
    {
        char op = kind.charAt(0);
        Field field = null;
        Method method = null;
        try
        {
            MethodHandle handle;
            if (op == 'd' || op == 'o' || op == '\u00de' || op == '\u00d0')
            {
                field = resolveField(stamp);
                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> type2 = field.getType();
                if (op == 'd')
                {
                    handle = lookup.findGetter(owner, name, type2);
                } else if (op == 'o')
                {
                    handle = lookup.findSetter(owner, name, type2);
                } else if (op == '\u00de')
                {
                    handle = lookup.findStaticGetter(owner, name, type2);
                } else
                {
                    handle = lookup.findStaticSetter(owner, name, type2);
                }
            } else
            {
                method = resolveMethod(stamp);
                Class<?> owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType type3 = MethodType.methodType(method.getReturnType(),
                        method.getParameterTypes());
                if (op == 'Q')
                {
                    handle = lookup.findVirtual(owner, name, type3);
                } else if (op == '\u00ef')
                {
                    handle = lookup.findStatic(owner, name, type3);
                } else
                {
                    handle = lookup.findSpecial(owner, name, type3, owner);
                }
            }
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
            return handle;
        } catch (Exception err)
        {
            StringBuilder msg = new StringBuilder();
            msg.append(err.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ").append(err.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    // Bootstrap: every call first goes through linkInvoke, which then relinks the site.
    private static CallSite bootstrapInvoke(MethodHandles.Lookup lookup, String kind, MethodType type)
    {
        MutableCallSite site = new MutableCallSite(type);
        try
        {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkInvokeHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
            return site;
        } catch (Exception err)
        {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ")
                    .append(type.toString()).toString(), err);
        }
    }

    private static Object linkInvoke(MethodHandles.Lookup lookup, MutableCallSite site,
            String kind, MethodType type, Object[] args)
    {
        try
        {
            long stamp = ((Long) args[args.length - 1]).longValue();
            MethodHandle handle = linkAccessor(lookup, site, kind, type, stamp);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            MethodHandle spreader = handle.asSpreader(Object[].class, args.length);
            return spreader.invoke(args);
        } catch (Throwable t)
        {
            throw CallSiteLinkage.pass(t);
        }
    }
}
