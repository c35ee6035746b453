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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;

public class NameTagsModule extends Module {

    // Cores de fundo da tag
    private final Color background = new Color(20, 20, 20, 128);
    private final Color alertBackground;

    // --- Filters ---
    private final BooleanSetting hideHiddenEntities;
    private final BooleanSetting scaleByDistance;
    private final BooleanSetting hideInvisible;

    // --- Players ---
    private final BooleanSetting showPlayers;
    private final BooleanSetting showDistance;
    private final BooleanSetting showHealthPercent;
    private final BooleanSetting showLevel;
    private final BooleanSetting showArmor;
    private final DecimalValue distanceCapPlayer;
    private final BooleanSetting showAbsorption;

    private final BooleanSetting scaleByHealth;

    // --- Animals ---
    private final BooleanSetting showAnimals;
    private final BooleanSetting showAnimalDistance;
    private final BooleanSetting showAnimalHealth;
    private final BooleanSetting showAnimalArmor;
    private final DecimalValue distanceCapAnimals;

    // --- Others ---
    private final BooleanSetting showOthers;
    private final BooleanSetting showOtherDistance;
    private final BooleanSetting showOtherHealth;
    private final BooleanSetting showOtherArmor;
    private final DecimalValue distanceCapOther;

    private final DecimalValue textScale;

    private final DecimalValue opacityScale;

    private final FontCacheHolder fontCache;

    private final ModeAccessor[] enchantmentKeys;

    private static final String highlightCode;
    private static final String neutralPrefix;
    private static final String risingPrefix;
    private static final String fallingPrefix;

    // Cache de Tags (ID da entidade -> String)
    private final ConcurrentHashMap<Integer, String> tagCache;

    private static final Object[] lookupArgs = new Object[5];
    private static final String[] classNames;

    public NameTagsModule() {
        super(Strings.get(894), -16711936, ModuleCategory.RENDER, Strings.get(895));
        this.alertBackground = new Color(115, 0, 4, 128);
        hideHiddenEntities = BooleanSetting.create(this, siteString20(896, 337648605293819L), false, siteString21(897, 337648605293819L));
        scaleByDistance = BooleanSetting.create(this, siteString22(898, 337648605293819L), true, siteString23(899, 337648605293819L));
        hideInvisible = BooleanSetting.create(this, siteString24(900, 337648605293819L), true, siteString25(901, 337648605293819L));
        showPlayers = BooleanSetting.create(this, siteString26(902, 337648605293819L), true);
        showDistance = BooleanSetting.create(this, siteString27(903, 337648605293819L), false);
        showHealthPercent = BooleanSetting.create(this, siteString28(904, 337648605293819L), false);
        showLevel = BooleanSetting.create(this, siteString29(905, 337648605293819L), false);
        showArmor = BooleanSetting.create(this, siteString30(906, 337648605293819L), false);
        distanceCapPlayer = DecimalValue.withStepAndSuffix(this, siteString31(907, 337648605293819L), siteString32(908, 337648605293819L), siteString33(909, 337648605293819L), 0D, 0D, 250D, 1D, siteString34(910, 337648605293819L));
        showAbsorption = BooleanSetting.create(this, siteString35(911, 337648605293819L), false, siteString36(912, 337648605293819L) + Config2.colorCode + siteString37(913, 337648605293819L) + highlightCode + siteString38(914, 337648605293819L) + Config2.colorCode + siteString39(915, 337648605293819L) + highlightCode + siteString40(916, 337648605293819L) + Config2.colorCode + siteString41(917, 337648605293819L) + highlightCode + siteString42(918, 337648605293819L)
        );
        scaleByHealth = BooleanSetting.create(this, siteString43(919, 337648605293819L), false, siteString44(920, 337648605293819L)
        );
        showAnimals = BooleanSetting.create(this, siteString45(921, 337648605293819L), false);
        showAnimalDistance = BooleanSetting.create(this, siteString46(922, 337648605293819L), false);
        showAnimalHealth = BooleanSetting.create(this, siteString47(923, 337648605293819L), false);
        showAnimalArmor = BooleanSetting.create(this, siteString48(924, 337648605293819L), false);
        distanceCapAnimals = DecimalValue.withStepAndSuffix(this, siteString49(925, 337648605293819L), siteString50(926, 337648605293819L), siteString51(927, 337648605293819L), 0D, 0D, 250D, 1D, siteString52(928, 337648605293819L));
        showOthers = BooleanSetting.create(this, siteString53(929, 337648605293819L), false);
        showOtherDistance = BooleanSetting.create(this, siteString54(930, 337648605293819L), false);
        showOtherHealth = BooleanSetting.create(this, siteString55(931, 337648605293819L), false);
        showOtherArmor = BooleanSetting.create(this, siteString56(932, 337648605293819L), false);
        distanceCapOther = DecimalValue.withStepAndSuffix(this, siteString57(933, 337648605293819L), siteString58(934, 337648605293819L), siteString59(935, 337648605293819L), 0D, 0D, 250D, 1D, siteString60(936, 337648605293819L));
        textScale = DecimalValue.create(this, siteString61(937, 337648605293819L), siteString62(938, 337648605293819L), "", 0.1D, 1D, 1.5D, 0.1D);
        opacityScale = DecimalValue.create(this, siteString63(939, 337648605293819L), siteString64(940, 337648605293819L), "", 0.0D, 1D, 1.0);
        fontCache = new FontCacheHolder(1);
        enchantmentKeys = new ModeAccessor[]{
            ModeAccessor.first(), ModeAccessor.second(), ModeAccessor.third(), ModeAccessor.fourth(),
            ModeAccessor.fifth(), ModeAccessor.sixth(), ModeAccessor.seventh(), ModeAccessor.eighth(),
            ModeAccessor.ninth(), ModeAccessor.tenth(), ModeAccessor.eleventh(), ModeAccessor.twelfth(),
            ModeAccessor.thirteenth()
        };
        tagCache = new ConcurrentHashMap<>();

        showPlayers.addChildren(showDistance, showHealthPercent, showArmor, distanceCapPlayer, showLevel, showAbsorption);
        showAnimals.addChildren(showAnimalDistance, showAnimalHealth, showAnimalArmor, distanceCapAnimals);
        showOthers.addChildren(showOtherDistance, showOtherHealth, showOtherArmor, distanceCapOther);
        showAbsorption.addChildren(scaleByHealth);

        addSettings(hideHiddenEntities, scaleByDistance, textScale, hideInvisible,
            showPlayers, showDistance, showHealthPercent, showArmor, distanceCapPlayer, showLevel, showAbsorption, scaleByHealth,

            showAnimals, showAnimalDistance, showAnimalHealth, showAnimalArmor, distanceCapAnimals,
            showOthers, showOtherDistance, showOtherHealth, showOtherArmor, distanceCapOther
        );
    }

    // Parses the '\b'-separated owner id, field name and type id, then searches the class hierarchy
    private static Field resolveField(long packed) {
        int idx = decodeIndex(packed);
        Object cached = lookupArgs[idx];
        if (cached instanceof String) {
            String md = classNames[idx];
            int scanPos = md.indexOf('\b');
            Class<?> owner = resolveClass(Long.parseLong(md.substring(0, scanPos), 36));
            scanPos++;
            int scanPos2 = md.indexOf('\b', scanPos);
            String fieldName = md.substring(scanPos, scanPos2);
            scanPos = scanPos2 + 1;
            Class<?> fieldType = resolveClass(Long.parseLong(md.substring(scanPos), 36));
            Class<?> searchClass = owner;
            while (true) {
                Field f = findDeclaredField(searchClass, fieldName, fieldType);
                if (f != null) {
                    lookupArgs[idx] = f;
                    return f;
                }
                Class<?>[] ifaces = searchClass.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        f = findInheritedField(ifaces[i], fieldName, fieldType);
                        if (f != null) {
                            lookupArgs[idx] = f;
                            return f;
                        }
                    }
                }
                if (searchClass.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                        .append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    searchClass = resolveClass(227923313924118L);
                }
            }
        } else {
            return (Field) cached;
        }
    }

    public String getPriorityPrefix(LocalPlayer session, PropertyCache data, SourceAccessor player) {
        String prefix = neutralPrefix;
        float enemyScore = 0;
        
        ValueHandle myMainHand = data.getPrimary();
        if (myMainHand != null && myMainHand.isPresent()) {
            enemyScore += ItemScorer.rankValue(myMainHand);
            if (player.isPotionActive(Potions.strength())) {
                GlDepthHolder myEffect = player.getActivePotionEffect(Potions.strength());
                if (myEffect.getDuration() > 0) {
                    enemyScore = (float) (enemyScore * (1.375D * myEffect.getAmplifier()));
                }
            }
        }
        for (Object itemStack : player.getInventory().getArmor()) {
            enemyScore += ItemScorer.rankValue(new ValueHandle(itemStack));
        }

        float myScore = ItemScorer.maxValue(session);
        if (scaleByHealth.getValue() && session.isPotionActive(Potions.strength())) {
            GlDepthHolder strength = session.getActivePotionEffect(Potions.strength());
            if (strength.getDuration() > 0) {
                myScore = (float) (myScore * (1.375D * strength.getAmplifier()));
            }
        }
        for (Object armorItem : session.getInventory().getArmor()) {
            myScore += ItemScorer.rankValue(new ValueHandle(armorItem));
        }

        if (myScore > enemyScore) {
            prefix = fallingPrefix;
        } else if (myScore < enemyScore) {
            prefix = risingPrefix;
        }
        return prefix;
    }

    private String buildNameText(ViewFloats entity, PropertyCache data, boolean showDist, boolean showHp, boolean showLvl, boolean showBonusHearts) {
        String name = data.getTitle();
        String nameTag = Config2.colorCode + siteString4(942, 337648605293819L) + Config2.colorCode + siteString5(943, 337648605293819L) + name;
        boolean isPlayer = entity.isInstanceOf(Constants.PLAYER);
        
        if (isPlayer) {
            Setting2 targetSession = AppController.current.getEventBus().findPreset(data.getSourceId());
            if (targetSession != null) {
                 nameTag = targetSession.resolveName();
                 if (AppController.current.getEventBus().visibleSetting.isEnabled() || AppController.current.getEventBus().visibleSetting.isEnabled()) {

                 } else {
                     // Carry over the colour code that precedes the name in the original text
                     char[] cCodes = name.toCharArray();
                     int nameStart = name.indexOf(nameTag);
                     for (int i = nameStart; i > 0; i--) {
                         if (cCodes[i] == '§') {
                             String prefixMe = String.valueOf(cCodes[i + 1]);
                             nameTag = "§" + prefixMe + nameTag;
                             break;
                         }
                     }
                 }
            }
        }

        if (showDist) {
            nameTag = Config2.colorCode + siteString6(944, 337648605293819L) + Config2.colorCode + siteString7(945, 337648605293819L) + (int) data.getRatio() + Config2.colorCode + siteString8(946, 337648605293819L) + Config2.colorCode + siteString9(947, 337648605293819L) + nameTag;
        }

        if (isPlayer) {
            if (data.getState().isFlagged()) {
                 nameTag = Config2.colorCode + siteString10(948, 337648605293819L) + Config2.colorCode + siteString11(949, 337648605293819L) + nameTag;
            }
        }

        double absorption = entity.getHealth() / 2.0f;
        double totalHp = entity.getMaxHealth() / 2.0f;
        double absorbPercent = 100.0 * (absorption / totalHp);
        String absorbColor;
        if (absorbPercent > 75.0) {
             absorbColor = siteString12(950, 337648605293819L);
        } else if (absorbPercent > 50.0) {
             absorbColor = siteString13(951, 337648605293819L);
        } else if (absorbPercent > 25.0) {
             absorbColor = siteString14(952, 337648605293819L);
        } else {
             absorbColor = siteString15(953, 337648605293819L);
        }

        String absorptionStr = fontCache.format(Math.floor((absorption + 0.25) / 0.5) * 0.5);

        if (showHp) {
             nameTag = String.format(siteString16(954, 337648605293819L), nameTag, Config2.colorCode, absorbColor, absorptionStr);
        }

        if (showBonusHearts) {
             float bonusAbsorption = data.getMargin();
             if (bonusAbsorption > 0) {
                 String extraStr = fontCache.format(Math.floor((bonusAbsorption + 0.25) / 0.5) * 0.5);
                 nameTag = String.format(siteString17(955, 337648605293819L), nameTag, Config2.colorCode, siteString18(956, 337648605293819L), extraStr);
             }
        }

        if (showLvl) {
             nameTag = String.format(siteString19(957, 337648605293819L), nameTag, entity.getLevel());
        }
        return nameTag;
    }

    private static String siteString5(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(6);
        if (call == null) {
            try {
                call = LinkageCell.keep(6, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString4(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(5);
        if (call == null) {
            try {
                call = LinkageCell.keep(5, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private void drawHeldItems(@Nullable ValueHandle itemInMainHand, @Nullable ValueHandle[] armor) {
        if (itemInMainHand != null) {
            SpriteCache.renderFrom(itemInMainHand);
        }
        for (int i = 0; i < armor.length; i++) {
            if (armor[i] == null) {
                continue;
            }
            SpriteCache.renderFrom(armor[i]);
        }
    }

    // Lazily linked call sites and handles, one cell per site; a failed link is kept and rethrown on use
    private static final class LinkageCell {
        private static final AtomicReferenceArray<LinkageCell> sites = new AtomicReferenceArray<>(68);
        private final Object value;
        private final LinkageError error;

        private LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int site, Object value, LinkageError error) {
            sites.compareAndSet(site, null, new LinkageCell(value, error));
            return sites.get(site);
        }

        Object target() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        private static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object constant = bootstrap.invokeWithArguments(arguments);
                if (!(constant instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) constant).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return constant;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) (Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError link = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                link = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                link = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                link = new NoSuchFieldError(e.getMessage());
            }
            link.initCause(e.getCause() == null ? e : e.getCause());
            return link;
        }

        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }

    private static String siteString28(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(29);
        if (call == null) {
            try {
                call = LinkageCell.keep(29, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString29(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(30);
        if (call == null) {
            try {
                call = LinkageCell.keep(30, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString17(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(18);
        if (call == null) {
            try {
                call = LinkageCell.keep(18, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static MethodHandle linkerHandle() {
        LinkageCell lc = LinkageCell.sites.get(1);
        if (lc == null) {
            try {
                lc = LinkageCell.keep(1, MethodHandles.lookup().findStatic(NameTagsModule.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException error) {
                lc = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                lc = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) lc.target();
    }

    private static void initTables() {
        lookupArgs[0] = "";
        lookupArgs[1] = int.class;
        classNames[1] = "java/lang/Integer";
        lookupArgs[2] = "";
        lookupArgs[3] = "";
        lookupArgs[4] = "";
    }

    private static MethodHandle invokerHandle() {
        LinkageCell lc = LinkageCell.sites.get(66);
        if (lc == null) {
            try {
                lc = LinkageCell.keep(66, MethodHandles.lookup().findStatic(NameTagsModule.class, "", invokerType()), null);
            } catch (ReflectiveOperationException error) {
                lc = LinkageCell.keep(66, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                lc = LinkageCell.keep(66, null, error);
            }
        }
        return (MethodHandle) lc.target();
    }

    private void renderNameTag(CameraState activeRenderInfo, RenderState renderViewEntity, TextRenderer3 fontRendererObj, LocalPlayer mc, float viewerYaw, float viewerPitch, GameSettings entityRenderer, ViewFloats entity, PropertyCache data, double x, double y, double z, float distance, boolean showDist, boolean showHp, boolean showLvl, boolean showBonusHearts, boolean showArmor, StackHandle stack) {
        double heightOffset = 0.2D;
        float viewerHeadYaw = 0.0F; double entityScale = opacityScale.getValue();
        if (data.isFullOpacity()) {
            entityScale = 1;
        }
        boolean isPlayer = entity.isInstanceOf(Constants.PLAYER);
        SourceAccessor sourceCopy = isPlayer ? new SourceAccessor(entity.getHandle()) : null;
        ValueHandle itemInMainHand = null;
        ValueHandle[] armor = new ValueHandle[4];
        boolean hasHeldItems = false;
        if (showLvl && isPlayer) {
            itemInMainHand = data.getPrimary();
            hasHeldItems = itemInMainHand != null;
            Object[] armorStacks = sourceCopy.getInventory().getArmor();
            for (int i = 0; i < armorStacks.length; i++) {
                if (armorStacks[i] == null) {
                    continue;
                }
                ValueHandle armorStack = new ValueHandle(armorStacks[i]);
                if (armorStack.isEmpty()) {
                    continue;
                }
                hasHeldItems = true;
                armor[i] = armorStack;
            }
            if (hasHeldItems) {
                drawHeldItems(itemInMainHand, armor);
            }
        }
        if (!tagCache.containsKey(entity.getId())) {
            tagCache.put(entity.getId(), buildNameText(entity, data, showHp, showDist, showBonusHearts, showArmor));
        }
        String name = tagCache.get(entity.getId()); Color backgroundColor;
        if (data.isAlert()) {
            backgroundColor = alertBackground;
        } else {
            backgroundColor = background;
        }
        
        MutableColor bg = new MutableColor(backgroundColor);
        MutableColor border = new MutableColor(bg);
        int textColor = tagColorFor(entity, data, bg, border, entityScale);
        
        bg.setAlpha((int)(bg.getAlpha() * entityScale));
        border.setAlpha((int)(border.getAlpha() * entityScale));
        MutableColor textColorObj = new MutableColor(textColor);
        textColorObj.setAlpha((int)(textColorObj.getAlpha() * entityScale));
        int finalTextColor = textColorObj.toArgb();

        float fontScale = (float) (0.03333335D * textScale.getValue());
        if (scaleByDistance.getValue()) {
            fontScale = (float) (0.01666666753590107D * ((distance / 5.0D <= 2.0D ? 2.0F : (float) (distance / 5.0D)) * textScale.getValue()));
        }

        int nameWidth = fontRendererObj.glyphWidth(name) / 2;
        int hpY = -(fontRendererObj.measureText(name) - 1); 

        if (Config3.getCachedValue() >= 35) {
             BoxRenderer.applyRotation(activeRenderInfo);
             if (entityRenderer.getPerspective() != 0) {
                  Entity2 pos = renderViewEntity.getCamera();
                  double d0 = CameraState.renderX() - pos.getPosition().getX();
                  double d1 = CameraState.renderY() - pos.getPosition().getY();
                  double d2 = CameraState.renderZ() - pos.getPosition().getZ();
                  GL11.glTranslated(x + d0, y + d1 + data.getSize() + 0.4000000059604645D, z + d2);
                  GL11.glNormal3f(0, 1, 0);
                  GL11.glRotatef(-viewerYaw, 0, 1, 0);
                  GL11.glRotatef(viewerPitch, 1, 0, 0);
             } else {
                  GL11.glTranslated(x, y + data.getSize() + heightOffset, z);
                  GL11.glNormal3f(0, 1, 0);
                  GL11.glRotatef(-viewerYaw, 0, 1, 0);
                  GL11.glRotatef(-viewerPitch, -1, 0, 0);
             }
        } else {
            GL11.glTranslatef((float) x + viewerHeadYaw, (float) (y + data.getSize() + 0.5D), (float) z);
            GL11.glNormal3f(0F, 1.0F, 0.0F);
            if (entityRenderer.getPerspective() == 2) {
                GL11.glRotatef(-viewerYaw, 0, 1, 0);
                GL11.glRotatef(viewerPitch, -1, 0, 0);
            } else {
                GL11.glRotatef(-viewerYaw, 0, 1, 0);
                GL11.glRotatef(viewerPitch, 1, 0, 0);
            }
        }
        GL11.glScalef(-fontScale, -fontScale, fontScale);

        GlState.disableLighting();
        GlState.setDepthMask(false);
        GlState.disableDepthTest();
        GlState.enableBlend();
        GlState.setBlendFunc(770, 771, 1, 0);

        GlState.disableAlphaTest();

        GlState.disableTexture2D();
        GLColor.drawBox(-nameWidth - 2.0, hpY, nameWidth + 2.0, 11.0 - 9.0, 1.0, bg, border);

        GlState.enableTexture2D();

        if (Config3.getCachedValue() >= 35) {
            stack.reset();
            stack.push(activeRenderInfo.getRotation());
            stack.push(ItemMatrix.rotation(180.0F, 0.0F, 180.0F, true));
            StringKey nameKey = StringKey.of(name);
            VertexArrayHolder direct = VertexArrayHolder.create(ParticleEmitter.getInstance().getBuffers());
            fontRendererObj.drawText(nameKey, -nameWidth, hpY + 11 - 9, finalTextColor, false, stack.getTop().getMatrix(), direct, true, 0, 15728880);
            direct.finish();
            stack.clear();
        } else {
            fontRendererObj.drawText(name, -nameWidth, hpY + 11 - 9, finalTextColor);
        }

        int heightShift = 0;
        if (showArmor) {
             List<GlDepthHolder> effects = entity.getEffects();
             int startRender = -(effects.size() * 10) - 5;
             for (GlDepthHolder s : effects) {
                  NodeRef pe = NodeRef.getAt(s.getEffectId());
                  GlState.setColor(1.0F, 1.0F, 1.0F, 1.0F); 

                  ClientAccess.textureManager().bind(ViewState.inventoryTexture()); 

                  GL11.glScaled(0.5D, 0.5D, 0.5D); 
                  if (pe.hasIcon()) {
                      if (Config3.getCachedValue() >= 35) {
                           stack.reset();
                           stack.push(activeRenderInfo.getRotation());
                      }
                      int index = pe.getIconIndex();
                      int iconX = 0 + startRender;
                      int iconY = -30 + hpY;
                      int tx = 0 + (index % 8 * 18); 
                      int ty = 198 + index / 8 * 18;
                      
                      GLColor.drawTexturedRect(iconX + 6, iconY, tx, ty, 18, 18); 
                      
                      fontRendererObj.drawShadowText(Numerals.of(s.getAmplifier() + 1), iconX + 6, iconY, -1, stack);
                      startRender += 20;
                      heightShift = -8;
                      if (Config3.getCachedValue() >= 35) {
                           stack.clear();
                      }
                  }
                  GL11.glScaled(2D, 2D, 2D); 
             }
        }

        if (showLvl && isPlayer && hasHeldItems) {
             BoxRenderer.applyRotation(activeRenderInfo);
             if (heightShift != 0) {
                 GL11.glTranslated(0.0D, -8.0D, 0.0D);
             }
             drawEnchantLabelsAndItems(activeRenderInfo, renderViewEntity, fontRendererObj, sourceCopy, viewerYaw, viewerPitch, data, entityScale, stack, itemInMainHand, armor);
        }

        GlState.enableDepthTest();
        GlState.setDepthMask(true);
        GlState.enableLighting();
        GlState.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static Exception unwrapException(Exception e) {
        return e;
    }

    private static MethodType invokerType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    private void drawScaledText(TextRenderer3 font, String text, int x, int y, double scale, double opacity) {
        int alphaColor = (int) opacity & 0xff;
        int color = (alphaColor << 24) | 16777215;
        boolean lighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
        double invertedScale = 1D / scale;

        if (lighting) {
            GL11.glDisable(GL11.GL_LIGHTING);
        }

        GL11.glScaled(scale, scale, scale);
        font.drawShadowText(text, x, y, color);
        GL11.glScaled(invertedScale, invertedScale, invertedScale);

        if (lighting) {
            GL11.glEnable(GL11.GL_LIGHTING);
        }
    }

    private void drawEnchantLabels(TextRenderer3 fontRenderer, ValueHandle itemStack, ClassFilter2 item, int x, int y, double opacity) {
        try {
            Map<ModeAccessor, Short> enchantmentLabels = EntryRegistry2.buildIdMap(itemStack);
            int labelsDrawn = 0;
            for (Map.Entry<ModeAccessor, Short> enchEntry : enchantmentLabels.entrySet()) {
                ModeAccessor ench = enchEntry.getKey();
                short level = enchEntry.getValue();

                for (ModeAccessor testEnch : enchantmentKeys) {
                    if (ench.equals(testEnch)) {
                        String enchantName = ench.getName(level);
                        String fuckThisShitLabel = enchantName.substring(0, 1).toLowerCase();
                        String lvlText = level > 99 ? fuckThisShitLabel + siteString65(941, 337648605293819L) : fuckThisShitLabel + level;
                        double enchantScale = 0.7D;
                        double invertedEnchantScale = 1D / enchantScale;
                        drawScaledText(fontRenderer, lvlText, (int) (x * invertedEnchantScale), (int) ((y - 2 + labelsDrawn) * invertedEnchantScale), enchantScale, opacity);
                        labelsDrawn += 6;
                        break;
                    }
                }
            }
        } catch (Exception e) {}
        int maxDamage = item.getMaxDamage();
        if (maxDamage > 0) {
            double durabilityPercent = (double) itemStack.getDamage() / (double) maxDamage;
            double value = 1 - durabilityPercent;
            if (value < 1) {
                RenderUtils.disabled = false;
                int var16 = (int) Math.round(255 - durabilityPercent * 255);
                RenderUtils.drawFilledRect(x + 2, y + 13, 13, 2, Color.BLACK);
                RenderUtils.drawFilledRect(x + 2, y + 13, 12, 1, new Color((255 - var16) / 4, 64, 0, 255));
                RenderUtils.drawFilledRectFloat(x + 2, y + 13, 13.0 * value, 1.0, GLColor.gradientColor((float) value));
                RenderUtils.disabled = true;
            }
        }
    }

    private void drawEnchantLabelsAndItems(CameraState activeRenderInfo, RenderState renderViewEntity, TextRenderer3 fontRendererObj, SourceAccessor player, float viewerYaw, float viewerPitch, PropertyCache data, double scale, StackHandle stack, @Nullable ValueHandle itemInMainHand, @Nullable ValueHandle[] heldItems) {
        double itemScale = 1.1D;
        double invertedItemScale = 1D / itemScale;
        if (Config3.getCachedValue() >= 35) {
             GL11.glRotatef(viewerYaw + 180.0F, 0.0F, -1.0F, 0.0F);
             GL11.glRotatef(viewerPitch, -1.0F, 0.0F, 0.0F);
        }
        GL11.glScaled(itemScale, itemScale, itemScale);

        int offsetItemX = itemInMainHand != null ? -8 : -16;
        final int offsetTextY = -26;

        int count = 0;
        for (ValueHandle diamond : heldItems) {
            if (diamond != null) {
                offsetItemX -= 8;
                count = 1;
            }
        }

        GlState.disableLighting();
        if (itemInMainHand != null) {
            ClassFilter2 item = itemInMainHand.getItem();
            if (item.isPresent()) {
                SpriteCache.renderWith(itemInMainHand, item, offsetItemX, offsetTextY, 16, 16, (float) scale);
                drawEnchantLabels(fontRendererObj, itemInMainHand, item, offsetItemX, offsetTextY, scale);
                if (itemInMainHand.getCount() > 1) {
                    String str = String.valueOf(itemInMainHand.getDisplayCount());
                    fontRendererObj.drawShadowText(str, offsetItemX + 8, offsetTextY + 8, -1);
                }
            }
        }
        for (int i = heldItems.length - 1; i > -1; i--) {
            final ValueHandle armor = heldItems[i];
            if (armor == null) {
                continue;
            }
            offsetItemX += 16;
            ValueHandle armorStack = ValueHandle.of(armor.getItem());
            ClassFilter2 itemArmor = armorStack.getItem();
            SpriteCache.renderWith(armorStack, itemArmor, offsetItemX, offsetTextY, 16, 16, (float) scale);
            drawEnchantLabels(fontRendererObj, armor, itemArmor, offsetItemX, offsetTextY, scale);
        }
        GL11.glScaled(invertedItemScale, invertedItemScale, invertedItemScale);
    }

    // XOR-decodes the lookup entry selected by the packed key, once, and returns its index
    private static int decodeIndex(long packed) {
        int idx = (int) (packed >>> 46);
        if (classNames[idx] != null) {
            return idx;
        }
        Object cached = lookupArgs[idx];
        if (!(cached instanceof String)) {
            return idx;
        }
        int pos = (int) (packed >>> 42 & 63L);
        int offset;
        switch (pos) {
            case 0:
                offset = 50;
                break;
            case 1:
                offset = 8;
                break;
            case 2:
                offset = 62;
                break;
            case 3:
                offset = 0;
                break;
            case 4:
                offset = 30;
                break;
            case 5:
                offset = 6;
                break;
            case 6:
                offset = 4;
                break;
            case 7:
                offset = 1;
                break;
            case 8:
                offset = 29;
                break;
            case 9:
                offset = 23;
                break;
            case 10:
                offset = 9;
                break;
            case 11:
                offset = 40;
                break;
            case 12:
                offset = 32;
                break;
            case 13:
                offset = 16;
                break;
            case 14:
                offset = 48;
                break;
            case 15:
                offset = 35;
                break;
            case 16:
                offset = 57;
                break;
            case 17:
                offset = 24;
                break;
            case 18:
                offset = 51;
                break;
            case 19:
                offset = 56;
                break;
            case 20:
                offset = 38;
                break;
            case 21:
                offset = 20;
                break;
            case 22:
                offset = 34;
                break;
            case 23:
                offset = 43;
                break;
            case 24:
                offset = 39;
                break;
            case 25:
                offset = 44;
                break;
            case 26:
                offset = 27;
                break;
            case 27:
                offset = 2;
                break;
            case 28:
                offset = 25;
                break;
            case 29:
                offset = 46;
                break;
            case 30:
                offset = 7;
                break;
            case 31:
                offset = 21;
                break;
            case 32:
                offset = 58;
                break;
            case 33:
                offset = 10;
                break;
            case 34:
                offset = 3;
                break;
            case 35:
                offset = 49;
                break;
            case 36:
                offset = 11;
                break;
            case 37:
                offset = 61;
                break;
            case 38:
                offset = 47;
                break;
            case 39:
                offset = 18;
                break;
            case 40:
                offset = 42;
                break;
            case 41:
                offset = 53;
                break;
            case 42:
                offset = 55;
                break;
            case 43:
                offset = 52;
                break;
            case 44:
                offset = 63;
                break;
            case 45:
                offset = 37;
                break;
            case 46:
                offset = 28;
                break;
            case 47:
                offset = 5;
                break;
            case 48:
                offset = 15;
                break;
            case 49:
                offset = 22;
                break;
            case 50:
                offset = 19;
                break;
            case 51:
                offset = 60;
                break;
            case 52:
                offset = 17;
                break;
            case 53:
                offset = 36;
                break;
            case 54:
                offset = 45;
                break;
            case 55:
                offset = 31;
                break;
            case 56:
                offset = 33;
                break;
            case 57:
                offset = 41;
                break;
            case 58:
                offset = 13;
                break;
            case 59:
                offset = 26;
                break;
            case 60:
                offset = 14;
                break;
            case 61:
                offset = 54;
                break;
            case 62:
                offset = 59;
                break;
            default:
                offset = 12;
                break;
        }
        int base = offset;
        int[] ctl = new int[6];
        for (int i = 0; i < ctl.length; i++) {
            int shift = (int) (packed >>> 7 * (5 - i) & 127L);
            int value = shift - base;
            if (value < 0) {
                value += 128;
            }
            ctl[i] = value;
        }
        char[] decoded = ((String) cached).toCharArray();
        for (int i = 0; i < decoded.length; i++) {
            int key = ctl[i % ctl.length];
            if (key == 0) {
                break;
            }
            decoded[i] ^= key;
        }
        classNames[idx] = new String(decoded);
        return idx;
    }

    private static String siteString19(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(20);
        if (call == null) {
            try {
                call = LinkageCell.keep(20, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString33(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(34);
        if (call == null) {
            try {
                call = LinkageCell.keep(34, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static Field findDeclaredField(Class<?> start, String name, Class<?> type) {
        Field[] declared = start.getDeclaredFields();
        for (Field field : declared) {
            if (!field.getName().equals(name) || field.getType() != type) {
                continue;
            }
            return field;
        }
        return null;
    }

    private static Class<?> resolveClass(long packed) {
        Object cached = null;
        int idx = decodeIndex(packed);
        cached = lookupArgs[idx];
        try {
            if (cached instanceof String) {
                cached = Class.forName(classNames[idx]);
                lookupArgs[idx] = cached;
                return (Class<?>) cached;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class<?>) cached;
    }

    // Parses the '\b'-separated owner id, method name, parameter ids and return type id, then searches
    // superclasses first and interfaces second
    private static Method resolveMethod(long packed) {
        int idx = decodeIndex(packed);
        Object cached = lookupArgs[idx];
        if (cached instanceof String) {
            String md = classNames[idx];
            int scanPos = md.indexOf('\b');
            Class<?> owner = resolveClass(Long.parseLong(md.substring(0, scanPos), 36));
            scanPos++;
            int scanPos2 = md.indexOf('\b', scanPos);
            String methodName = md.substring(scanPos, scanPos2);
            int argCount = -1;
            int tmp = scanPos2;
            do {
                argCount++;
                tmp++;
            } while ((tmp = md.indexOf('\b', tmp)) > -1);
            Class<?>[] argTypes = new Class[argCount - 1];
            Class<?> retType = null;
            scanPos = scanPos2 + 1;
            int i = 0;
            for (; i < argCount; i++) {
                tmp = md.indexOf('\b', scanPos);
                retType = resolveClass(Long.parseLong(md.substring(scanPos, tmp), 36));
                if (i < argCount - 1) {
                    argTypes[i] = retType;
                }
                scanPos = tmp + 1;
            }
            Class<?> searchClass = owner;
            while (true) {
                Method m = findDeclaredMethod(searchClass, methodName, retType, argCount - 1, argTypes);
                if (m != null) {
                    lookupArgs[idx] = m;
                    return m;
                }
                if (searchClass.getName().equals("java.lang.Object")) {
                    break;
                }
                searchClass = searchClass.getSuperclass();
                if (searchClass != null) {
                    continue;
                }
                resolveClass(227923313924118L);
                break;
            }
            searchClass = owner;
            Class<?>[] ifaces = null;
            while (true) {
                for (ifaces = searchClass.getInterfaces(); ifaces != null; ) {
                    for (i = 0; i < ifaces.length; i++) {
                        Method m = findInheritedMethod(ifaces[i], methodName, retType, argCount - 1, argTypes);
                        if (m != null) {
                            lookupArgs[idx] = m;
                            return m;
                        }
                    }
                    break;
                }
                if (searchClass.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
                        .append(retType.getName()).append(' ').append(methodName).append('(');
                    i = 0;
                    while (i < argCount - 1) {
                        sb.append(argTypes[i].getName());
                        if (++i < argCount - 1) {
                            sb.append(", ");
                        }
                    }
                    sb.append(')');
                    throw new RuntimeException(sb.toString());
                }
                searchClass = searchClass.getSuperclass();
                if (searchClass != null) {
                    continue;
                }
                searchClass = resolveClass(227923313924118L);
            }
        } else {
            return (Method) cached;
        }
    }

    private static Method findInheritedMethod(Class<?> type, String name, Class<?> retType, int args, Class<?>[] argTypes) {
        Method found = findDeclaredMethod(type, name, retType, args, argTypes);
        if (found != null) {
            return found;
        }
        Class<?>[] ifaces = type.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                found = findInheritedMethod(ifaces[i], name, retType, args, argTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String siteString0(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(0);
        if (call == null) {
            try {
                call = LinkageCell.keep(0, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString6(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(7);
        if (call == null) {
            try {
                call = LinkageCell.keep(7, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString13(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(14);
        if (call == null) {
            try {
                call = LinkageCell.keep(14, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString10(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(11);
        if (call == null) {
            try {
                call = LinkageCell.keep(11, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString9(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(10);
        if (call == null) {
            try {
                call = LinkageCell.keep(10, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString1(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(2);
        if (call == null) {
            try {
                call = LinkageCell.keep(2, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString18(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(19);
        if (call == null) {
            try {
                call = LinkageCell.keep(19, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString14(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(15);
        if (call == null) {
            try {
                call = LinkageCell.keep(15, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString8(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(9);
        if (call == null) {
            try {
                call = LinkageCell.keep(9, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString63(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(64);
        if (call == null) {
            try {
                call = LinkageCell.keep(64, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(64, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString39(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(40);
        if (call == null) {
            try {
                call = LinkageCell.keep(40, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    @MethodHint(enabled = true)
    public void onRenderPre(EntityTargetEvent event) {
        if (event.getWorld().isNull()) {
            return;
        }
        LocalPlayer player = event.getPlayer();
        Entity2 entity = event.getEntity();
        if (!shouldRenderEntity(entity, event.getWorld(), player)) {
            return;
        }
        event.setCanceled(true);
    }

    private static String siteString26(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(27);
        if (call == null) {
            try {
                call = LinkageCell.keep(27, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    private static String siteString57(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(58);
        if (call == null) {
            try {
                call = LinkageCell.keep(58, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(58, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString25(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(26);
        if (call == null) {
            try {
                call = LinkageCell.keep(26, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static Method findDeclaredMethod(Class<?> start, String name, Class<?> retType, int args, Class<?>[] argTypes) {
        Method[] declared = start.getDeclaredMethods();
        for (int m = 0; m < declared.length; m++) {
            if (!declared[m].getName().equals(name) || declared[m].getReturnType() != retType) {
                continue;
            }
            Class<?>[] dargs = declared[m].getParameterTypes();
            if (dargs.length != args) {
                continue;
            }
            int i = 0;
            while (true) {
                if (i >= args) {
                    return declared[m];
                }
                if (dargs[i] != argTypes[i]) {
                    break;
                }
                i++;
            }
        }
        return null;
    }

    private static Field findInheritedField(Class<?> type, String name, Class<?> fieldType) {
        Field found = findDeclaredField(type, name, fieldType);
        if (found != null) {
            return found;
        }
        Class<?>[] ifaces = type.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                found = findInheritedField(ifaces[i], name, fieldType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private boolean shouldRenderEntity(Entity2 entity, World world, LocalPlayer player) {
        if (entity.isNull()
            || player.isNull()
            || world.isNull()
            || (Constants.EXCLUDED_KIND != null && entity.isInstanceOf(Constants.EXCLUDED_KIND))
            || !entity.isInstanceOf(Constants.LIVING)
            || player.getHandle().equals(entity.getHandle())) {
            return false;
        }

        if (!world.getEntities().contains(entity.getHandle())) {
            return false;
        }

        PropertyCache playerData = MetricsCalculator.compute(new ViewFloats(entity), player);
        if (playerData.isIgnored()) {
            return false;
        }

        if (hideInvisible.getValue() && playerData.isHidden()) {
            return false;
        }

        if (hideHiddenEntities.getValue() && playerData.isHidden()) {
            return false;
        }

        if (entity.isInstanceOf(Constants.PLAYER)) {
            if (!showPlayers.getValue()) {
                return false;
            }
            if (distanceCapPlayer.getValue() != 0 && playerData.getRatio() > distanceCapPlayer.getValue()) {
                return false;
            }
        }
        if (Geometry.isAnimal(entity)) {
            if (!showAnimals.getValue()) {
                return false;
            }
            if (distanceCapAnimals.getValue() != 0 && playerData.getRatio() > distanceCapAnimals.getValue()) {
                return false;
            }
        }
        if (Geometry.isOther(entity)) {
            if (!showOthers.getValue()) {
                return false;
            }
            if (distanceCapOther.getValue() != 0 && playerData.getRatio() > distanceCapOther.getValue()) {
                return false;
            }
        }

        return true;
    }

    private static String siteString21(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(22);
        if (call == null) {
            try {
                call = LinkageCell.keep(22, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static MethodType siteType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private int tagColorFor(ViewFloats entity, PropertyCache data, MutableColor colorBackground, MutableColor borderColor, double opacity) {

        int currentTargetColor = 16777215;
        if (AppController.current.getEventBus().visibleSetting.isEnabled()) {
            boolean move = data.isGateOpen();
            if (data.isVisible() || move) {
                currentTargetColor = -12417292;
                borderColor.setGreen(0x24);
                borderColor.setBlue(0xFF);
                borderColor.setRed(0xFF);
                borderColor.setAlpha((int) (64 * opacity));
            }
            if (data.isOk()) {
                currentTargetColor = -12417292;
                borderColor.setGreen(0xFF);
                borderColor.setBlue(0x1D);
                borderColor.setRed(0x1D);
                borderColor.setAlpha((int) (128 * opacity));
            }
            if (move) {
                currentTargetColor = AppController.current.getEventBus().colorSetting.toRgb();
                borderColor.setRed(AppController.current.getEventBus().colorSetting.getColor().getRed());
            }
        }
        if (AppController.current.getModuleManager().getModule(AuraModule.class).isTarget(entity)) {
            currentTargetColor = -59882;
        }
        if (data.isHidden()) {
            currentTargetColor = 0xFFFA;
        }
        return currentTargetColor;
    }

    private static String siteString32(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(33);
        if (call == null) {
            try {
                call = LinkageCell.keep(33, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString31(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(32);
        if (call == null) {
            try {
                call = LinkageCell.keep(32, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString15(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(16);
        if (call == null) {
            try {
                call = LinkageCell.keep(16, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString3(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(4);
        if (call == null) {
            try {
                call = LinkageCell.keep(4, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString51(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(52);
        if (call == null) {
            try {
                call = LinkageCell.keep(52, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(52, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString7(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(8);
        if (call == null) {
            try {
                call = LinkageCell.keep(8, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString2(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(3);
        if (call == null) {
            try {
                call = LinkageCell.keep(3, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString11(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(12);
        if (call == null) {
            try {
                call = LinkageCell.keep(12, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    @MethodHint
    public void onRenderWorld(RenderEvent2 event) {
        LocalPlayer localPlayer = event.getPlayer();
        World world = event.getWorld();

        double renderPosX = CameraState.renderX();
        double renderPosY = CameraState.renderY();
        double renderPosZ = CameraState.renderZ();
        double viewerX = localPlayer.getLastX() + (localPlayer.getX() - localPlayer.getLastX()) * event.getTicks() - renderPosX;
        double viewerY = localPlayer.getLastY() + (localPlayer.getY() - localPlayer.getLastY()) * event.getTicks() - renderPosY;
        double viewerZ = localPlayer.getLastZ() + (localPlayer.getZ() - localPlayer.getLastZ()) * event.getTicks() - renderPosZ;

        List<KeyValuePair> renderingEntities = new ArrayList<>();
        for (Object o : world.getEntities()) {
            Entity2 entity = new Entity2(o);
            if (!shouldRenderEntity(entity, world, localPlayer)) {
                continue;
            }
            ViewFloats targetPlayer = new ViewFloats(entity);
            renderingEntities.add(KeyValuePair.of(targetPlayer, MetricsCalculator.compute(targetPlayer, localPlayer)));
        }

        // Farthest first
        renderingEntities.sort((oc1, oc2) -> Double.compare(((PropertyCache) oc2.getValue()).getRatio(), ((PropertyCache) oc1.getValue()).getRatio()));

        GameSettings settings = Settings.getOptions();

        float playerHeadYaw = CameraController.isInitialized() ? CameraController.getRoll() : event.getCamera().getYaw();
        float playerHeadPitch = CameraController.isInitialized() ? CameraController.getPitch() : event.getCamera().getPitch();

        RenderUtils.disabled = true;
        for (KeyValuePair oc : renderingEntities) {
            ViewFloats mot = (ViewFloats) oc.getKey();
            PropertyCache data = (PropertyCache) oc.getValue();

            double m = mot.getLastX();
            double n = mot.getLastY();
            double o = mot.getLastZ();
            double posX = m + (mot.getX() - m) * event.getTicks() - renderPosX;
            double posY = n + (mot.getY() - n) * event.getTicks() - renderPosY;
            double posZ = o + (mot.getZ() - o) * event.getTicks() - renderPosZ;

            float viewerDistanceSq = (float) Geometry.distance3D(posX, posY, posZ, viewerX, viewerY, viewerZ);

            GL11.glPushMatrix();
            try {
                if (mot.isInstanceOf(Constants.PLAYER) && showPlayers.getValue()) {
                    renderNameTag(
                        event.getCamera(), event.getRenderState(), event.getFontRenderer(), localPlayer,
                        playerHeadYaw, playerHeadPitch, settings,
                        mot, data,
                        posX, posY, posZ, viewerDistanceSq,
                        showDistance.getValue(), showHealthPercent.getValue(), showLevel.getValue(), showAbsorption.getValue(), showArmor.getValue(), event.getMatrixStack()
                    );
                } else if (Geometry.isAnimal((Entity2) mot) && showAnimals.getValue()) {
                    renderNameTag(
                        event.getCamera(), event.getRenderState(), event.getFontRenderer(), localPlayer,
                        playerHeadYaw, playerHeadPitch, settings,
                        mot, data,
                        posX, posY, posZ, viewerDistanceSq,
                        showAnimalDistance.getValue(), showAnimalHealth.getValue(), false, false, showAnimalArmor.getValue(), event.getMatrixStack()
                    );
                } else if (Geometry.isOther(mot)) {
                    if (showOthers.getValue()) {
                        renderNameTag(
                            event.getCamera(), event.getRenderState(), event.getFontRenderer(), localPlayer,
                            playerHeadYaw, playerHeadPitch, settings,
                            mot, data,
                            posX, posY, posZ, viewerDistanceSq,
                            showOtherDistance.getValue(), showOtherHealth.getValue(), false, false, showOtherArmor.getValue(), event.getMatrixStack()
                        );
                    }
                }
            } catch (Exception ignored) {
            }
            GL11.glPopMatrix();
        }
        RenderUtils.disabled = false;
    }

    private static String siteString62(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(63);
        if (call == null) {
            try {
                call = LinkageCell.keep(63, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(63, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString61(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(62);
        if (call == null) {
            try {
                call = LinkageCell.keep(62, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(62, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString20(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(21);
        if (call == null) {
            try {
                call = LinkageCell.keep(21, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString23(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(24);
        if (call == null) {
            try {
                call = LinkageCell.keep(24, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString46(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(47);
        if (call == null) {
            try {
                call = LinkageCell.keep(47, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString42(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(43);
        if (call == null) {
            try {
                call = LinkageCell.keep(43, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(43, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString54(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(55);
        if (call == null) {
            try {
                call = LinkageCell.keep(55, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(55, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString60(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(61);
        if (call == null) {
            try {
                call = LinkageCell.keep(61, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(61, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString27(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(28);
        if (call == null) {
            try {
                call = LinkageCell.keep(28, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString40(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(41);
        if (call == null) {
            try {
                call = LinkageCell.keep(41, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString30(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(31);
        if (call == null) {
            try {
                call = LinkageCell.keep(31, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString35(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(36);
        if (call == null) {
            try {
                call = LinkageCell.keep(36, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString12(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(13);
        if (call == null) {
            try {
                call = LinkageCell.keep(13, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString53(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(54);
        if (call == null) {
            try {
                call = LinkageCell.keep(54, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString38(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(39);
        if (call == null) {
            try {
                call = LinkageCell.keep(39, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString49(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(50);
        if (call == null) {
            try {
                call = LinkageCell.keep(50, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString22(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(23);
        if (call == null) {
            try {
                call = LinkageCell.keep(23, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString36(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(37);
        if (call == null) {
            try {
                call = LinkageCell.keep(37, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString55(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(56);
        if (call == null) {
            try {
                call = LinkageCell.keep(56, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString48(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(49);
        if (call == null) {
            try {
                call = LinkageCell.keep(49, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString47(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(48);
        if (call == null) {
            try {
                call = LinkageCell.keep(48, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString43(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(44);
        if (call == null) {
            try {
                call = LinkageCell.keep(44, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString58(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(59);
        if (call == null) {
            try {
                call = LinkageCell.keep(59, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(59, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static MethodType bootstrapType0() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static String siteString56(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(57);
        if (call == null) {
            try {
                call = LinkageCell.keep(57, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(57, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static String siteString34(int siteId, long sc) {
        LinkageCell call = LinkageCell.sites.get(35);
        if (call == null) {
            try {
                call = LinkageCell.keep(35, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                call = LinkageCell.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
      } catch (Throwable x) {
         throw LinkageCell.pass(x);
      }
   }

   private static String siteString50(int siteId, long sc) {
      LinkageCell call = LinkageCell.sites.get(51);
      if (call == null) {
         try {
            call = LinkageCell.keep(51, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            call = LinkageCell.keep(51, null, error);
         }
      }
      try {
         return (String)((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
      } catch (Throwable x) {
         throw LinkageCell.pass(x);
      }
   }

   private static String siteString37(int siteId, long sc) {
      LinkageCell call = LinkageCell.sites.get(38);
      if (call == null) {
         try {
            call = LinkageCell.keep(38, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            call = LinkageCell.keep(38, null, error);
         }
      }
      try {
         return (String)((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
      } catch (Throwable x) {
         throw LinkageCell.pass(x);
      }
   }

   private static String siteString64(int siteId, long sc) {
      LinkageCell call = LinkageCell.sites.get(65);
      if (call == null) {
         try {
            call = LinkageCell.keep(65, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            call = LinkageCell.keep(65, null, error);
         }
      }
      try {
         return (String)((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
      } catch (Throwable x) {
         throw LinkageCell.pass(x);
      }
   }

   private static String siteString16(int siteId, long sc) {
      LinkageCell call = LinkageCell.sites.get(17);
      if (call == null) {
         try {
            call = LinkageCell.keep(17, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            call = LinkageCell.keep(17, null, error);
         }
      }
      try {
         return (String)((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
      } catch (Throwable x) {
         throw LinkageCell.pass(x);
      }
   }

   private static String siteString45(int siteId, long sc) {
      LinkageCell call = LinkageCell.sites.get(46);
      if (call == null) {
         try {
            call = LinkageCell.keep(46, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            call = LinkageCell.keep(46, null, error);
         }
      }
      try {
         return (String)((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
      } catch (Throwable x) {
         throw LinkageCell.pass(x);
      }
   }

   private static String siteString52(int siteId, long sc) {
      LinkageCell call = LinkageCell.sites.get(53);
      if (call == null) {
         try {
            call = LinkageCell.keep(53, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            call = LinkageCell.keep(53, null, error);
         }
      }
      try {
         return (String)((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
      } catch (Throwable x) {
         throw LinkageCell.pass(x);
      }
   }

   private static String siteString24(int siteId, long sc) {
      LinkageCell call = LinkageCell.sites.get(25);
      if (call == null) {
         try {
            call = LinkageCell.keep(25, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            call = LinkageCell.keep(25, null, error);
         }
      }
      try {
         return (String)((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
      } catch (Throwable x) {
         throw LinkageCell.pass(x);
      }
   }

   private static String siteString44(int siteId, long sc) {
      LinkageCell call = LinkageCell.sites.get(45);
      if (call == null) {
         try {
            call = LinkageCell.keep(45, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            call = LinkageCell.keep(45, null, error);
         }
      }
      try {
         return (String)((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
      } catch (Throwable x) {
         throw LinkageCell.pass(x);
      }
   }

   private static String siteString41(int siteId, long sc) {
      LinkageCell call = LinkageCell.sites.get(42);
      if (call == null) {
         try {
            call = LinkageCell.keep(42, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            call = LinkageCell.keep(42, null, error);
         }
      }
      try {
         return (String)((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
      } catch (Throwable x) {
         throw LinkageCell.pass(x);
      }
   }

   private static String siteString59(int siteId, long sc) {
      LinkageCell call = LinkageCell.sites.get(60);
      if (call == null) {
         try {
            call = LinkageCell.keep(60, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            call = LinkageCell.keep(60, null, error);
         }
      }
      try {
         return (String)((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
      } catch (Throwable x) {
         throw LinkageCell.pass(x);
      }
   }

   private static String siteString65(int siteId, long sc) {
      LinkageCell call = LinkageCell.sites.get(67);
      if (call == null) {
         try {
            call = LinkageCell.keep(67, LinkageCell.link(linkerHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            call = LinkageCell.keep(67, null, error);
         }
      }
      try {
         return (String)((CallSite) call.target()).getTarget().invokeExact(siteId, sc);
      } catch (Throwable x) {
         throw LinkageCell.pass(x);
      }
   }

   // Call-site bootstrap: every invocation is routed through dispatch with the arguments collected into an array
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
               .append(type.toString()).toString(), e);
      }
   }

   // Resolves the real target from the trailing key argument, relinks the call site and invokes it
   private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   // The first character of the name selects the access kind; the trailing long parameter is dropped from the handle
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long packed) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         if (kind != 'n' && kind != 'K' && kind != 'm' && kind != '\u00cc') {
            method = resolveMethod(packed);
            Class<?> owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == '\u00ee') {
               handle = lookup.findVirtual(owner, memberName, memberType);
            } else if (kind == '\u00a2') {
               handle = lookup.findStatic(owner, memberName, memberType);
            } else {
               handle = lookup.findSpecial(owner, memberName, memberType, owner);
            }
         } else {
            field = resolveField(packed);
            Class<?> owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class<?> memberType = field.getType();
            if (kind == 'n') {
               handle = lookup.findGetter(owner, memberName, memberType);
            } else if (kind == 'K') {
               handle = lookup.findSetter(owner, memberName, memberType);
            } else if (kind == 'm') {
               handle = lookup.findStaticGetter(owner, memberName, memberType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, memberType);
            }
         }
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   @MethodHint
   public void onWorldChange(WorldLoadEvent event) {
      tagCache.clear();
   }

   static {
      classNames = new String[5];
      initTables();
      highlightCode = Config2.colorCode + siteString0(958, 337648605293819L);
      neutralPrefix = Config2.colorCode + siteString1(959, 337648605293819L);
      risingPrefix = Config2.colorCode + siteString2(960, 337648605293819L);
      fallingPrefix = Config2.colorCode + siteString3(961, 337648605293819L);
   }
}
