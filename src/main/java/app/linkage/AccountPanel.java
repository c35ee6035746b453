/*
 * Builds and paints one contact row for a PingTarget session: a header with the nickname label and
 * a strip of buttons, and a details panel that opens below it. Clicks reach handleAction through
 * dispatchClick and either copy the nickname or toggle expansion and resize the row. refreshState
 * runs from setActive and at the end of every paint, and chooses which sections and buttons are
 * visible from the session and from the current account's friend and blocked lists. The label
 * texts come from static helpers that each link a method handle once, keep it in a shared
 * AtomicReferenceArray slot and call it with an int and a long. The remaining static methods turn
 * long tokens into classes, fields and method handles, caching each result in lookupCache.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AccountPanel extends ShadowPainter
{

    /**
     * The contact this row shows. It is final and is read by painting, by refreshState and by the
     * click handler.
     */
    private final PingTarget  session;
    private ResizablePanel     indentSpacer;
    private ResizablePanel     offlineIndicator;
    private Accumulator        detailsSection;
    /**
     * The 24-high top strip, the same size this panel passes to super. It holds an 18-wide spacer,
     * the status label and bodyPanel, and it carries the click listener.
     */
    private final ShapeNode2   headerPanel = new ShapeNode2(99.0, 24.0);
    private TextLabel2         settingsButton;
    private TextLabel2         statusButton;
    private TextLabel2         toggleButton;
    private TextLabel6         statusLabel;
    private Accumulator        summarySection;
    /**
     * Holds the two button strips, detailsSection and summarySection. The constructor freezes its
     * child manager after adding both.
     */
    private final ShadowPainter bodyPanel = new ShadowPainter(20.0, 15.0);
    /**
     * Flipped by each non-right click while the row is not active. refreshState copies it into the
     * visibility of detailsPanel.
     */
    private boolean            expanded = false;
    /**
     * Draws the second text line, produced by getStatusText, under the nickname.
     */
    private FadingText         textRenderer = new FadingText(this);
    private final StatusPanel5  detailsPanel;
    /**
     * paint takes the larger of this fader's value and expandAnimator's value and uses it as the
     * alpha of the glow rectangle. onRefresh drives this fader.
     */
    private final Fader        collapseAnimator = new Fader(0.15, 0.0, 180.0);
    private final Fader        expandAnimator   = new Fader(0.15, 0.0, 180.0);
    private ResizablePanel     detailsSpacer;
    /**
     * When true, the row highlights itself, keeps detailsPanel open, ignores toggle clicks and
     * adds the details height to its preferred height.
     */
    private boolean            active = false;

    public AccountPanel(PingTarget session)
    {
        super(99.0, 24.0);
        // The toggle button gets 1.0 and 10 by 10 where the other two buttons get 0.5 and 8 by 8.
        // All three use a fully transparent background colour. Each text helper receives its own
        // int and the same long.
        this.toggleButton = new DotWidget(toggleButtonText(4604, 304276981693477L), 1.0,
            new Color(0, 0, 0, 0), Palette.H, 10.0, 10.0);
        this.settingsButton = new DotWidget(settingsButtonText(4605, 304276981693477L), 0.5,
            new Color(0, 0, 0, 0), Palette.H, 8.0, 8.0);
        this.statusButton = new DotWidget(statusButtonText(4606, 304276981693477L), 0.5,
            new Color(0, 0, 0, 0), Palette.H, 8.0, 8.0);
        this.offlineIndicator = new ResizablePanel(0.0, 0.0);
        this.indentSpacer = new ResizablePanel(10.0, 0.0);
        this.detailsSpacer = new ResizablePanel(6.0, 2.0);
        this.detailsSection = new Accumulator(20.0);
        // Unlike detailsSection, this strip is a WeightedNode built with a reference to this
        // panel.
        this.summarySection = new WeightedNode(this, 20.0);
        // session must be assigned before the next line, because StatusPanel5 is built from
        // this.session.
        this.session = session;
        this.detailsPanel = new StatusPanel5(this, this.session);
        this.statusLabel = new TextLabel6(session.getNickname(),
            statusLabelFirstText(4607, 304276981693477L),
            statusLabelSecondText(4608, 304276981693477L), 75.0, 0.8, Palette.u, false,
            false);
        // Clicks on the header go to PointHandler2, which receives this panel.
        this.headerPanel.addListener(new PointHandler2(this));
        this.headerPanel.setLocked(false);
        this.bodyPanel.setLocked(false);
        this.bodyPanel.addChild(this.detailsSection, new Object[0]);
        this.bodyPanel.addChild(this.summarySection, new Object[0]);
        // The body's child set is frozen after both strips are added.
        this.bodyPanel.getChildManager().setFrozen(true);
        // The details strip holds a spacer and the toggle button. The summary strip holds the
        // indent spacer, status button, offline indicator and settings button, in that order.
        this.detailsSection.setChildren(new Component2[] { this.detailsSpacer,
                this.toggleButton });
        this.summarySection.setChildren(new Component2[] { this.indentSpacer,
                this.statusButton,
                this.offlineIndicator,
                this.settingsButton });
        this.statusButton.setTooltip(statusButtonHint(4609, 304276981693477L));
        this.settingsButton.setTooltip(settingsButtonHint(4610, 304276981693477L));
        // The row starts with detailsSection, detailsPanel and summarySection all hidden. Only the
        // header shows until refreshState runs.
        this.detailsSection.setVisible(false);
        this.headerPanel.setChildren(new Component2[] {
                new ResizablePanel(18.0, 0.0),
                this.statusLabel });
        // bodyPanel is added to the header with one constraint string, unlike the earlier
        // children, which take no constraints.
        this.headerPanel.addChild(this.bodyPanel,
            new Object[] { bodyPanelConstraint(4611, 304276981693477L) });
        this.getChildManager().setCaption(panelCaption(4612, 304276981693477L));
        this.setLocked(false);
        this.detailsPanel.setVisible(false);
        // The header comes first and the details panel second, so the panel's children are listed
        // top to bottom.
        this.setChildren(new Component2[] { this.headerPanel,
                this.detailsPanel });
        this.detailsSection.setLocked(false);
        this.summarySection.setLocked(false);
        this.summarySection.setVisible(false);
    }

    /**
     * This static entry point lets callers outside the class reach the private handleAction.
     */
    static void dispatchClick(AccountPanel panel, MouseButton clickType)
    {
        panel.handleAction(clickType);
    }

    public PingTarget getSession()
    {
        return this.session;
    }

    /**
     * The flag is applied at once through refreshState instead of waiting for the next paint.
     */
    public void setActive(boolean active)
    {
        this.active = active;
        this.refreshState();
    }

    /**
     * Moves collapseAnimator toward its "on" state while the row is available or active. An active
     * row also clears the session's flag, so the indicator dot that paint draws over the settings
     * button goes away.
     */
    @Override
    public void onRefresh()
    {
        this.collapseAnimator.animate(this.isAvailable() || this.active);
        if (this.active) {
            this.getSession().setFlagged(false);
        }
    }

    /**
     * Has two modes. An active row shows the details side. Otherwise the row shows the summary
     * strip and picks its buttons from login, friend and blocked state.
     */
    public void refreshState()
    {
        if (this.active) {
            // In active mode the details panel is shown no matter what expanded holds.
            this.getDetailsPanel().showOffline();
            this.detailsSection.setVisible(true);
            this.summarySection.setVisible(false);
            this.detailsPanel.setVisible(true);
            return;
        }
        this.getDetailsPanel().showOnline();
        this.detailsSection.setVisible(false);
        this.summarySection.setVisible(true);
        // Friend and blocked lists are only consulted when the account has a self entry. Otherwise
        // isFriend and isOnline both stay false.
        final AppContext account = AppController.current.getAccountData();
        final boolean isLoggedIn = account.getSelf() != null;
        final boolean isFriend = isLoggedIn
                && account.getFriends().contains(this.session);
        // The status button counts as online only for a logged-in non-friend whose status is
        // ONLINE. A blocked contact is then forced to false. For example, a logged-in, non-friend,
        // ONLINE but blocked contact ends up false.
        boolean isOnline = isLoggedIn && !isFriend
                && this.session.getStatus().equals(ConnectionState.ONLINE);
        if (isLoggedIn && account.getBlocked().contains(this.session)) {
            isOnline = false;
        }
        final boolean isApproved = this.session.isCompleted();
        this.settingsButton.setVisible(isApproved);
        this.statusButton.setVisible(isOnline);
        // The XOR is true when exactly one of the settings and status buttons is visible. Then the
        // indent spacer is shown in place of the offline indicator. For example, approved true and
        // online false gives true, while both true or both false shows the offline indicator.
        final boolean isIndented = isApproved ^ isOnline;
        this.indentSpacer.setVisible(isIndented);
        this.offlineIndicator.setVisible(!isIndented);
        this.detailsPanel.setVisible(this.expanded);
    }

    public TextLabel2 getSettingsButton()
    {
        return this.settingsButton;
    }

    @Override
    public void paint()
    {
        // The active highlight extends 3 pixels past each edge, so it is width + 6 by height + 6.
        if (this.active) {
            RenderUtils.drawFilledRect(this.getX() - 3.0, this.getY() - 3.0,
                this.getWidth() + 6.0, this.getHeight() + 6.0,
                Palette.z);
        }
        // This looks only at the status. It is not the friend- and block-aware flag used by
        // refreshState.
        final boolean isOnline = this.session.getStatus().equals(ConnectionState.ONLINE);
        // intValue truncates the fader values. java.awt.Color throws IllegalArgumentException if
        // the alpha falls outside 0 to 255.
        final int transition = Math.max(this.expandAnimator.getValue().intValue(),
            this.collapseAnimator.getValue().intValue());
        RenderUtils.drawRectOutlineDefault(this.getX(), this.getY(), this.getWidth(),
            this.getHeight() - 2.5, isOnline ? Palette.c
                    : new Color(27, 27, 27));
        RenderUtils.drawRoundedRectGlow(this.getX(), this.getY(), this.getWidth(),
            this.getHeight() - 2.5, new Color(40, 40, 40, transition), 3.0f,
            1.0f, 1.0f);
        final BootstrapRegistry registry = BootstrapRegistry.getInstance();
        // The display name is used as the icon key only when the session is visible and not
        // OFFLINE. Otherwise a fixed fallback key is used.
        final String iconKey = (this.session.isVisible()
                && !this.session.getStatus().equals(ConnectionState.OFFLINE))
                    ? this.session.getDisplayName()
                    : fallbackIconKey(4614, 304276981693477L);
        // If there is no texture for the key at size 32, both the status ring and the icon are
        // skipped.
        final GlTexture texture = registry.lookupEntry(iconKey, 32);
        if (texture != null) {
            texture.bind();
            // The ring is 11 wide at offset 4,5 and the icon is 9 wide at offset 5,6, so the ring
            // shows 1 pixel around the icon on every side.
            RenderUtils.drawRoundedRectCircle((float) this.getX() + 4.0f,
                (float) this.getY() + 5.0f, 11.0f, 1.5f, 1.0f,
                this.session.getStatus().getColor());
            RenderUtils.drawTexturedQuad((float) this.getX() + 5.0f,
                (float) this.getY() + 6.0f, 9.0f, 1.0f,
                isOnline ? Color.WHITE : new Color(255, 255, 255, 150));
        }
        this.statusLabel.setName(this.session.getNickname());
        // The label width is 79 minus the summary strip width. When the details strip is expanded,
        // its width minus its spacer plus 3 is also taken off. For example, a summary sum of 20, a
        // details sum of 16 and a spacer of 6 give 79 - 20 - 13 = 46.
        this.statusLabel.setSize(79.0 - this.summarySection.sum() - (this.detailsSection
            .isExpanded() ? (this.detailsSection.sum()
                - this.detailsSpacer.getWidth() + 3.0) : 0.0));
        this.statusLabel.setColor(isOnline ? Palette.u
                : new Color(110, 110, 110));
        this.statusLabel.setY(this.getY() + 4.0);
        // The second line starts at x + 18, matching the header's 18-wide spacer. It gets the
        // width minus 22, which leaves 4 pixels on the right.
        this.textRenderer.drawFadingTextSimple(this.getStatusText(), this.getX() + 18.0,
            this.getY() + 12.0, this.getWidth() - 18.0 - 4.0, 0.7,
            isOnline ? Palette.i : new Color(68, 68, 68));
        // Children are painted before refreshState runs, so any visibility change it makes appears
        // on the following paint.
        super.paint();
        this.refreshState();
        // The flag dot is drawn after the children so it sits on top of the settings button, 5.5
        // right and 0.5 down from its origin.
        if (this.session.isFlagged()) {
            RenderUtils.drawIndicatorDot(this.settingsButton.getX() + 5.5,
                this.settingsButton.getY() + 0.5, 2.0, 1.0,
                Palette.A);
        }
    }

    public TextLabel2 getStatusButton()
    {
        return this.statusButton;
    }

    /**
     * An empty override, so no inherited border is drawn around the row.
     */
    @Override
    public void drawBorder(boolean hovered)
    {
    }

    public TextLabel2 getToggleButton()
    {
        return this.toggleButton;
    }

    /**
     * An active row reserves the 24-high header plus the full details panel height. Otherwise the
     * inherited height is used.
     */
    @Override
    public double getPreferredHeight()
    {
        if (this.active) {
            return 24.0 + this.detailsPanel.getHeight();
        }
        return super.getPreferredHeight();
    }

    public StatusPanel5 getDetailsPanel()
    {
        return this.detailsPanel;
    }

    /**
     * A right click always copies the nickname and posts a success message, even on an active row.
     * Any other click is ignored while the row is active and toggles expansion otherwise.
     */
    private void handleAction(MouseButton clickType)
    {
        if (clickType.equals(MouseButton.RIGHT_CLICK)) {
            Clipboard.setContents(this.getSession().getNickname());
            MessageUtil.dispatchEvent(new Message2(MessageType.SUCCESS,
                copiedMessagePrefix(4615, 304276981693477L) + this.getSession().getNickname()
                    + copiedMessageSuffix(4616, 304276981693477L)));
            return;
        }
        if (this.active) {
            return;
        }
        this.expanded = !this.expanded;
        this.detailsPanel.setVisible(this.expanded);
        if (this.expanded) {
            // When expanded, the height becomes the header plus the details panel. Collapsing
            // returns it to the fixed 24 used for the header.
            this.setHeight(
                this.headerPanel.getHeight() + this.detailsPanel.getHeight());
        } else {
            this.setHeight(24.0);
        }
    }

    /**
     * Static access to the private summary strip for callers outside the class.
     */
    static Accumulator summarySectionOf(AccountPanel panel)
    {
        return panel.summarySection;
    }

    /**
     * An OFFLINE status shows only its label. Otherwise the cases are: display name plus delimiter
     * plus note; display name alone; note alone, since the delimiter stays unset without a name;
     * or the status label when there is neither a name nor a note.
     */
    private String getStatusText()
    {
        final ConnectionState status = this.session.getStatus();
        if (status == ConnectionState.OFFLINE) {
            return status.getLabel();
        }
        String combined = "";
        String displayName = null;
        String delimiter = "";
        // The display name is taken only when the session is visible. A hidden session falls
        // through to the note or the status label.
        if (this.session.isVisible()) {
            displayName = this.session.getDisplayName();
        }
        if (displayName != null) {
            combined = displayName;
            delimiter = statusDelimiter(4613, 304276981693477L);
        }
        final String customText = this.session.getNote();
        if (customText != null) {
            combined = combined + delimiter + customText;
        } else if (displayName == null) {
            combined = combined + delimiter + status.getLabel();
        }
        return combined;
    }

    /**
     * Runs on the first call through a site made by createCallSite. The last argument is the long
     * token that picks the target. The resolved handle is cast to the site's type and installed,
     * so later calls skip resolution. This call is completed by spreading the collected arguments.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String operation, MethodType type, Object[] arguments) {
        try {
            MethodHandle target = resolveHandle(lookup, callSite, operation, type, ((Long) arguments[arguments.length - 1]).longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            Object result = target.asSpreader(Object[].class, arguments.length).invoke(arguments);
            return result;
        } catch (Throwable thrown) {
            // Any Throwable, checked ones included, leaves unchanged through rethrowUnchecked.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Creates a MutableCallSite whose first target is invokeLinked. The lookup, site, operation
     * and type are bound in front, and the call's own arguments are collected into an Object
     * array.
     */
    private static CallSite createCallSite(MethodHandles.Lookup lookup, String operation, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle target = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, operation, type), type);
            callSite.setTarget(target);
            return callSite;
        } catch (Exception e) {
            String detail = "";
            // Linking failures are wrapped with the operation and the site type to show which site
            // failed.
            throw new RuntimeException(detail + " : " + operation + " : " + type.toString(), e);
        }
    }

    // The token's top bits select the table slot; its lower bits carry the XOR key for the entry.
    private static int decodeLookupString(long token) {
        // The slot index must be below 5, the length of both tables, or array access throws.
        int index = (int) (token >>> 46);
        // An entry that has already been decoded returns at once. A non-String cache entry is
        // returned without touching lookupStrings.
        if (lookupStrings[index] != null) {
            return index;
        }
        Object raw = lookupCache[index];
        if (raw instanceof String) {
            int selected;
            // Six bits starting at bit 42 choose an offset through this fixed table.
            switch ((int) (token >>> 42 & 63L)) {
                case 0: selected = 19; break;
                case 1: selected = 25; break;
                case 2: selected = 47; break;
                case 3: selected = 24; break;
                case 4: selected = 59; break;
                case 5: selected = 6; break;
                case 6: selected = 15; break;
                case 7: selected = 7; break;
                case 8: selected = 8; break;
                case 9: selected = 41; break;
                case 10: selected = 18; break;
                case 11: selected = 38; break;
                case 12: selected = 37; break;
                case 13: selected = 46; break;
                case 14: selected = 57; break;
                case 15: selected = 31; break;
                case 16: selected = 16; break;
                case 17: selected = 20; break;
                case 18: selected = 53; break;
                case 19: selected = 32; break;
                case 20: selected = 21; break;
                case 21: selected = 51; break;
                case 22: selected = 11; break;
                case 23: selected = 30; break;
                case 24: selected = 61; break;
                case 25: selected = 52; break;
                case 26: selected = 35; break;
                case 27: selected = 14; break;
                case 28: selected = 49; break;
                case 29: selected = 1; break;
                case 30: selected = 13; break;
                case 31: selected = 12; break;
                case 32: selected = 3; break;
                case 33: selected = 60; break;
                case 34: selected = 5; break;
                case 35: selected = 0; break;
                case 36: selected = 56; break;
                case 37: selected = 39; break;
                case 38: selected = 43; break;
                case 39: selected = 54; break;
                case 40: selected = 26; break;
                case 41: selected = 34; break;
                case 42: selected = 29; break;
                case 43: selected = 27; break;
                case 44: selected = 33; break;
                case 45: selected = 4; break;
                case 46: selected = 62; break;
                case 47: selected = 55; break;
                case 48: selected = 50; break;
                case 49: selected = 45; break;
                case 50: selected = 58; break;
                case 51: selected = 23; break;
                case 52: selected = 10; break;
                case 53: selected = 44; break;
                case 54: selected = 2; break;
                case 55: selected = 28; break;
                case 56: selected = 63; break;
                case 57: selected = 22; break;
                case 58: selected = 17; break;
                case 59: selected = 40; break;
                case 60: selected = 42; break;
                case 61: selected = 9; break;
                case 62: selected = 36; break;
                default: selected = 48;
            }
            int offset = selected;
            int[] keys = new int[6];
            for (int i = 0; i < 6; i++) {
                // Group i is the 7 bits at shift 7*(5-i), so i = 0 reads bits 35 to 41 and i = 5
                // reads bits 0 to 6. The offset is taken off modulo 128, so a group of 5 with
                // offset 20 gives 113.
                int key = (int) (token >>> 7 * (5 - i) & 127L) - offset;
                if (key < 0) {
                    key += 128;
                }
                keys[i] = key;
            }
            char[] chars = ((String) raw).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key = keys[i % keys.length];
                // A zero key ends the loop, and the remaining characters are kept as they are.
                if (key == 0) {
                    break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            // The text is stored once. lookupCache still holds the String, so the resolvers can
            // tell the entry is not yet resolved.
            lookupStrings[index] = new String(chars);
        }
        return index;
    }

    /**
     * The first call loads the class by name and replaces the String entry with the Class. Later
     * calls return the cached Class. An entry that starts out as a Class never reaches forName.
     */
    private static Class resolveClass(long token) {
        int index = decodeLookupString(token);
        Object raw = lookupCache[index];
        try {
            if (raw instanceof String) {
                Class resolved = Class.forName(lookupStrings[index]);
                lookupCache[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            // Only the original exception's text is kept. Its stack and cause are not attached.
            throw new RuntimeException(e.toString());
        }
        return (Class) raw;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String operation, MethodType type, long token) {
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        char selector = operation.charAt(0);
        try {
            if (selector == 'C' || selector == '\u00f4' || selector == 'T' || selector == 'M') {
                field = resolveField(token);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (selector == 'C') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (selector == '\u00f4') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (selector == 'T') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            } else {
                method = resolveMethod(token);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (selector == 'e') {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (selector == 'N') {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    // findSpecial uses the owner itself as the special caller, which the lookup
                    // must be allowed to act for.
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            }
            // A trailing long parameter is added and ignored, so the handle accepts the token that
            // every site passes last.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            StringBuilder msg = new StringBuilder();
            // The message names the exception class, the field or method if one was resolved, and
            // the exception text.
            msg.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    // Entry layout: owner class id, field name and field type id, separated by '\b'.
    private static Field resolveField(long token) {
        // Each id is parsed in base 36 and resolved as a class token. The field type must match
        // exactly, not just be assignable.
        int index = decodeLookupString(token);
        Object raw = lookupCache[index];
        if (raw instanceof String) {
            String entry = lookupStrings[index];
            int ownerEnd = entry.indexOf(8);
            Class owner = resolveClass(Long.parseLong(entry.substring(0, ownerEnd), 36));
            ownerEnd++;
            int nameEnd = entry.indexOf(8, ownerEnd);
            String name = entry.substring(ownerEnd, nameEnd);
            nameEnd++;
            Class fieldType = resolveClass(Long.parseLong(entry.substring(nameEnd), 36));
            Class current = owner;
            // The search covers the owner's declared fields, then its interfaces depth-first, then
            // each superclass in turn. It stops with an exception once java.lang.Object has been
            // searched.
            do {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    // The found Field replaces the String entry, so later calls return it
                    // directly.
                    lookupCache[index] = field;
                    return field;
                }
                Class[] ifaces = current.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        field = findFieldInInterfaces(ifaces[i], name, fieldType);
                        if (field != null) {
                            lookupCache[index] = field;
                            return field;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(msg.toString());
                }
                current = current.getSuperclass();
                // When getSuperclass gives null, as for an interface, the walk continues from the
                // class named by a fixed token.
                if (current == null) {
                    current = resolveClass(257473691942763L);
                }
            } while (true);
        }
        return (Field) raw;
    }

    /**
     * Checks the interface's own fields first, then recurses into the interfaces it extends. The
     * first match wins.
     */
    private static Field findFieldInInterfaces(Class owner, String name, Class fieldType) {
        Field field = findDeclaredField(owner, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                field = findFieldInInterfaces(ifaces[i], name, fieldType);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first declared field, private ones included, whose name is equal and whose type
     * is the identical Class. Otherwise it returns null.
     */
    private static Field findDeclaredField(Class owner, String name, Class fieldType) {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name) && fields[i].getType() == fieldType) {
                return fields[i];
            }
        }
        return null;
    }

    // Entry layout: owner class id and method name, then the parameter type ids and the return type id,
    // each closed by '\b'.
    private static Method resolveMethod(long token) {
        // The last type id is the return type and the earlier ones are parameters. For an entry of
        // owner, name, A, B, R, each followed by '\b', the counting loop finds three ids, giving
        // two parameters and return type R.
        int index = decodeLookupString(token);
        Object raw = lookupCache[index];
        if (raw instanceof String) {
            String entry = lookupStrings[index];
            int ownerEnd = entry.indexOf(8);
            Class owner = resolveClass(Long.parseLong(entry.substring(0, ownerEnd), 36));
            ownerEnd++;
            int nameEnd = entry.indexOf(8, ownerEnd);
            String name = entry.substring(ownerEnd, nameEnd);
            int typeCount = -1;
            int position = nameEnd;
            // Counts the '\b' separators after the name, starting from minus one. Each separator
            // closes one type id.
            do {
                typeCount++;
                position++;
            } while ((position = entry.indexOf(8, position)) > -1);
            int paramCount;
            Class[] params = new Class[paramCount = typeCount - 1];
            Class returnType = null;
            int partStart = nameEnd + 1;
            for (int i = 0; i < typeCount; i++) {
                int partEnd = entry.indexOf(8, partStart);
                // Every id passes through returnType, so it holds the last id, the return type,
                // when the loop ends. The earlier ids are also copied into params.
                returnType = resolveClass(Long.parseLong(entry.substring(partStart, partEnd), 36));
                if (i < paramCount) {
                    params[i] = returnType;
                }
                partStart = partEnd + 1;
            }
            // The first pass walks declared methods up the superclass chain. The second pass,
            // below, searches the interfaces of the owner and of each superclass.
            Class current = owner;
            do {
                Method method = findDeclaredMethod(current, name, returnType, paramCount, params);
                if (method != null) {
                    lookupCache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(257473691942763L);
                    break;
                }
            } while (true);
            current = owner;
            do {
                Class[] ifaces = current.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Method method = findMethodInInterfaces(ifaces[i], name, returnType, paramCount, params);
                        if (method != null) {
                            lookupCache[index] = method;
                            return method;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(257473691942763L);
                }
            } while (true);
            // The exception names the owner, return type, method name and parameter list that were
            // searched for.
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < paramCount; i++) {
                msg.append(params[i].getName());
                if (i + 1 < paramCount) {
                    msg.append(", ");
                }
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());
        }
        return (Method) raw;
    }

    /**
     * Checks this interface's declared methods, then recurses depth-first into the interfaces it
     * extends.
     */
    private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int paramCount, Class[] params) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, params);
        if (method != null) {
            return method;
        }
        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                method = findMethodInInterfaces(ifaces[i], name, returnType, paramCount, params);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * A match needs an equal name, the identical return type, the same parameter count and
     * identical parameter classes in order.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
                Class[] declared = methods[i].getParameterTypes();
                if (declared.length == paramCount) {
                    int j;
                    for (j = 0; j < paramCount && declared[j] == params[j]; j++) {
                    }
                    if (j == paramCount) {
                        return methods[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Slot 0 caches the linked site. A LinkageError is cached too, so every later call rethrows
     * that same error instead of trying to link again.
     */
    private static String toggleButtonText(int encoded, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long) String. CallSiteCell.site
            // checks that before the site is cached.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable bypass) {
            throw CallSiteCell.pass(bypass);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle that the text helpers pass to CallSiteCell.site. A
     * reflective failure is turned into the matching LinkageError and cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(AccountPanel.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException missing) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(missing));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, the same signature createCallSite has.
     */
    private static MethodType bootstrapType() {
        Class<?>[] shape = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, shape);
    }

    /**
     * The site type shared by every text helper: it takes the int and long from the call and
     * returns a String.
     */
    private static MethodType textSiteType() {
        Class<?>[] shape = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, shape);
    }

    /**
     * The same pattern in slot 2; the result labels the settings button.
     */
    private static String settingsButtonText(int encoded, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable bypass) {
            throw CallSiteCell.pass(bypass);
        }
    }

    /**
     * Slot 3, for the status button's text.
     */
    private static String statusButtonText(int encoded, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable bypass) {
            throw CallSiteCell.pass(bypass);
        }
    }

    /**
     * Slot 4, giving the status label's first text.
     */
    private static String statusLabelFirstText(int encoded, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable bypass) {
            throw CallSiteCell.pass(bypass);
        }
    }

    /**
     * Slot 5, giving the status label's second text.
     */
    private static String statusLabelSecondText(int encoded, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable bypass) {
            throw CallSiteCell.pass(bypass);
        }
    }

    /**
     * Slot 6, giving the status button's tooltip.
     */
    private static String statusButtonHint(int encoded, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable bypass) {
            throw CallSiteCell.pass(bypass);
        }
    }

    /**
     * Slot 7, giving the settings button's tooltip.
     */
    private static String settingsButtonHint(int encoded, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable bypass) {
            throw CallSiteCell.pass(bypass);
        }
    }

    /**
     * Slot 8, giving the constraint used when bodyPanel is added to the header.
     */
    private static String bodyPanelConstraint(int encoded, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable bypass) {
            throw CallSiteCell.pass(bypass);
        }
    }

    /**
     * Slot 9, giving the caption set on this panel's child manager.
     */
    private static String panelCaption(int encoded, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable bypass) {
            throw CallSiteCell.pass(bypass);
        }
    }

    /**
     * Slot 10, giving the icon key paint uses when the display name is not shown.
     */
    private static String fallbackIconKey(int encoded, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable bypass) {
            throw CallSiteCell.pass(bypass);
        }
    }

    /**
     * Slot 11 holds the handle that createCallSite binds as each site's first target. Its type
     * matches invokeLinked's parameters.
     */
    private static MethodHandle invokeBootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(11, MethodHandles.lookup().findStatic(AccountPanel.class, "", invokeSiteType()), null);
            } catch (ReflectiveOperationException missing) {
                cell = CallSiteCell.keep(11, null, CallSiteCell.failure(missing));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(11, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The site type for the handle in slot 11: (Lookup, MutableCallSite, String, MethodType,
     * Object[]) returning Object, the same signature invokeLinked has.
     */
    private static MethodType invokeSiteType() {
        Class<?>[] shape = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, shape);
    }

    /**
     * Slot 12, giving the text placed between the display name and the note or status.
     */
    private static String statusDelimiter(int encoded, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable bypass) {
            throw CallSiteCell.pass(bypass);
        }
    }

    /**
     * Slot 13, giving the text placed before the nickname in the copy message.
     */
    private static String copiedMessagePrefix(int encoded, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable bypass) {
            throw CallSiteCell.pass(bypass);
        }
    }

    /**
     * Slot 14, giving the text placed after the nickname in the copy message.
     */
    private static String copiedMessageSuffix(int encoded, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable bypass) {
            throw CallSiteCell.pass(bypass);
        }
    }

    /**
     * Fills all five table slots. Slot 1 is preset to int.class with its text already set, so
     * decodeLookupString and resolveClass return it without any work. The other slots start as
     * String entries, resolved on first use.
     */
    private static void initLookupTables() {
        lookupCache[0] = "";
        lookupCache[1] = int.class;
        lookupStrings[1] = "java/lang/Integer";
        lookupCache[2] = "";
        lookupCache[3] = "";
        lookupCache[4] = "";
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, so a failed link is
     * kept as well as a successful one.
     */
    private static final class CallSiteCell {
        final Object value;
        final LinkageError error;
        CallSiteCell(Object v, LinkageError e) { value = v; error = e; }
        static CallSiteCell keep(int slot, Object v, LinkageError e) {
            // compareAndSet lets only the first writer fill a slot. Reading the slot back gives
            // every racing thread the same cell.
            cells.compareAndSet(slot, null, new CallSiteCell(v, e));
            return cells.get(slot);
        }
        /**
         * Runs the bootstrap and checks that it returned a CallSite whose target type equals
         * args[2], the requested site type. Errors propagate as they are, and other throwables
         * become BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try { Object site = boot.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * Rejects a bootstrap whose first parameter is not a Lookup or which takes fewer than two
         * parameters. The bootstrap's result goes through an identity handle of type args[2],
         * which casts it.
         */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
                return identity.invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * A cause that is already a LinkageError is returned. Otherwise the exception is mapped to
         * the matching Error type, and the cause, or the exception itself if there is none, is
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        /**
         * Rethrows the cached error on every call, so a failed slot fails the same way each time.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * The unchecked generic cast lets any Throwable, checked or not, be thrown without being
         * declared. The RuntimeException return type exists only so callers can write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
        /**
         * Fifteen slots, 0 to 14, each used by exactly one helper above.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>(15);
    }

    /**
     * Always throws through pass, so the null return is never reached.
     */
    private static RuntimeException rethrowUnchecked(Throwable e) {
        CallSiteCell.pass(e);
        return null;
    }

    /**
     * Decoded text for each token slot, filled in by decodeLookupString.
     */
    private static final String[] lookupStrings = new String[5];

    /**
     * Entries start as String or Class and are replaced by the resolved Class, Field or Method on
     * first use.
     */
    private static final Object[] lookupCache = new Object[5];

    static {
        // The tables are filled when the class initializes, before any static helper can read
        // them.
        initLookupTables();
    }

}
