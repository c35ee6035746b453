/*
 * Lays out a form for publishing a profile and sends it as a report. rebuildPanes builds a header
 * with a summary label and a picker over unpinned profiles. It then builds a main area whose
 * deferred tasks call addButtons for the form inputs and addOptionRows for each override set of
 * the session, and finally buildFooter for cancel and submit. project and session are the shared
 * state: the constructor and the picker set both and rebuild, while the inputs are created once
 * and kept across rebuilds. UI text comes from stringSite helpers that call lazily linked call
 * sites cached in CallLinkage.cells, next to a slot cache that resolves descriptors to classes,
 * methods and fields and turns them into method handles on a site's first call.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

/**
 * Relies on the inherited parent, footer and frameBox and on the redrawOutline, redrawHandle and
 * getShadow helpers, which its methods call before adding children.
 */
public class PublishPanel extends SegmentPanel{

	/**
	 * Third option toggle; lambdaFooterPublish sends its active state as the private flag. Created
	 * once in addButtons and reused across rebuilds.
	 */
	private ProgressLabel saveDraftButton;
	/**
	 * Profile being published. The constructor sets it, the source picker replaces it, and
	 * rebuildPanes lays out nothing while it is null.
	 */
	private Profile2 project;
	/**
	 * Created lazily as a DescriptionInput and kept in this field, so typed text survives
	 * rebuildPanes; its trimmed text becomes the report description.
	 */
	private ActionButton descriptionField;
	/**
	 * Created lazily as a TitleInput; its trimmed text must reach three characters for publishing
	 * to go ahead, and it drives refreshPublishState.
	 */
	private ActionButton titleField;
	/**
	 * Report built from project by buildPanel(true); always replaced together with project so the
	 * two stay in step, and its sorted entries define the option sections.
	 */
	private JsonFieldReport session;
	static final boolean assertionsDisabled=
			!PublishPanel.class.desiredAssertionStatus();
	/**
	 * Header label recreated on every rebuildPanes; the title listener reads this field when it
	 * fires, so it always updates the current label.
	 */
	private TextLabel6 summary;
	/**
	 * First option toggle; publish sends the inverse of its active state as the draft flag, and
	 * each change to it re-enables or disables cancelButton.
	 */
	private ProgressLabel confirmButton;
	/**
	 * Second option toggle; starts disabled, and each change of confirmButton sets it enabled
	 * exactly when confirmButton is inactive. Its active state is sent as the shared flag.
	 */
	private ProgressLabel cancelButton;
	/**
	 * Tag entry; its committed tags plus at most one pending typed tag are sent with the report.
	 */
	private ChatInput tagList;
	/**
	 * Recreated by each buildFooter; refreshPublishState recolours it and its listener starts the
	 * publish request.
	 */
	private ShapeNode submitButton;
	@Override
	protected void rebuildPanes() {
		// The superclass runs first so the inherited containers are reset before children are
		// added again.
		super.rebuildPanes();
		// Without a profile there is no session to list, so the panel stays empty.
		if (project==null)
			return;

		// Keeps a margin of 5*4 = 20 units, so a parent 300 wide gives 280.
		setWidth(parent.getWidth()-5.0F*4.0F);
		// Height trace: parent 400 with a scroll bar of 10 gives 400-10-2-20-5 = 363.
		setHeight(parent.getHeight()-parent.getScrollBar().getHeight()-2.0-5.0F*4.0F-5.0);

		ShadowPainter generatorPanel=getShadow();
		getShadow().setVisible(false);
		getShadow().getStyle().setText(stringSite0(3528, 286197353734098L));
		addChild(generatorPanel);

		// Header row spans the generator width less 10, which is 5 on each side, and is 25 high;
		// the main area below takes what is left.
		ShadowPainter top = new ShadowPainter(generatorPanel.getWidth()-5.0F*2.0F, 25);
		top.setVisible(false);
		top.getStyle().setText(stringSite1(3529, 286197353734098L));
		getShadow().addChild(new ResizablePanel(5.0, 0.0),stringSite2(3530, 286197353734098L));
		generatorPanel.addChild(top);

		String title=stringSite3(3531, 286197353734098L);
		String sub=stringSite4(3532, 286197353734098L);

		// Initial summary text; the title listener later replaces it with the typed title.
		summary=new TextLabel6(title, sub, top.getWidth()-5.0F*2.0F, 1.0,Palette.accent, true);
		summary.setOffsetX(0);
		summary.setOffsetY(0);

		ShadowPainter infoPanel = new ShadowPainter(top.getWidth(), 8);

		infoPanel.getStyle().setText(stringSite5(3533, 286197353734098L));
		infoPanel.setVisible(false);
		infoPanel.addChild(new ResizablePanel(5.0, 0),stringSite6(3534, 286197353734098L));
		infoPanel.addChild(summary);
		top.addChild(infoPanel);

		top.addChild(new ResizablePanel(0, 5.0));

		// Picker choices are all profiles not already pinned. removeIf with pinned::contains
		// compares by equals, so a profile in both lists is dropped. The current project is passed
		// separately as the selection.
		List<Profile2> pinnned=AppController.current.getPinned().getItems();
		List<Profile2> all=new ArrayList<>(AppController.current.getAll().getItems());
		all.removeIf(pinnned::contains);
		PromptPanel sourceProject=new PromptPanel(stringSite7(3535, 286197353734098L), project, all.toArray(new Profile2[0]));
		sourceProject.setHeight(6);

		sourceProject.setWidth(top.getWidth());
		// Picking a profile builds its report first. On a null report a warning is shown and
		// project and session stay unchanged. Otherwise both are swapped and the whole panel is
		// rebuilt, which re-enters rebuildPanes and reuses the inputs kept in fields.
		sourceProject.setListener(p -> {
			JsonFieldReport rc = p.buildPanel(true);
			if (rc == null) {
				MessageUtil.postNotice(MessageType.WARNING,stringSite31(3563, 286197353734098L));
				return;
			}
			project = p;
			session = rc;
			rebuildPanes();
		});
		sourceProject.setVisible(false);
		top.addChild(sourceProject,stringSite8(3536, 286197353734098L));

		ShadowPainter main =new ShadowPainter(generatorPanel.getWidth(),generatorPanel.getHeight()-top.getHeight()-6.0);
		generatorPanel.addChild(main);
		main.setVisible(false);
		main.getStyle().setText(stringSite9(3537, 286197353734098L));
		// The options section; addButtons is passed as its content callback, so the form inputs
		// are built there and not here.
		DeferredTask task=new DeferredTask(stringSite10(3538, 286197353734098L),0.8,true,this,this::addButtons);
		task.setActive(true);
		task.setWidth(main.getWidth());
		main.addChild(task);
		main.addChild(new ResizablePanel(0, 6.0));

		// One section per sorted session entry; the Overlay below is sized by the entry count.
		List<JsonOverrideSet> overridesList= session.getSortedEntries(false);
		Overlay ring = new Overlay(overridesList.size());
		main.addChild(ring);

		// The scroller takes the main height left after the Overlay and the options task, so main
		// 300, ring 20 and task 30 give 250. Its content height starts equal to that.
		ShadowPainter scroller = new ShadowPainter(main.getWidth(), main.getHeight()-ring.getHeight()-task.getHeight());
		scroller.setVisible(false);
		scroller.setContentHeight(scroller.getHeight());
		main.addChild(scroller);
		scroller.getStyle().setText(stringSite11(3539, 286197353734098L));
		// Each override set gets its own task whose callback builds that set's rows; k is final
		// per iteration, so each lambda keeps its own set.
		for(final JsonOverrideSet k:overridesList) {
			DeferredTask ot =new DeferredTask(k.getName(),0.8,this,()->{addOptionRows(k);});
			ot.setActive(true);
			ot.setWidth(scroller.getWidth()-2);
			scroller.addChild(ot);
		}

		// Footer comes last; it reads titleField through refreshPublishState.
		buildFooter();
	}
	/**
	 * Builds one section in the inherited frameBox: it refreshes the outline, adds a header row
	 * with the set name, then adds one ValueNodeView per tracker.
	 */
	private void addOptionRows(JsonOverrideSet k) {
		redrawOutline();
		ShadowPainter p = new ShadowPainter(frameBox.getWidth()-5.0, 12.0);
		p.getStyle().setText(stringSite14(3558, 286197353734098L));
		p.setVisible(false);
		frameBox.addChild(p);
		final TextLabel5 uot =new TextLabel5(k.getName(),1.0);
		uot.setAltLayout(true);
		uot.setColor(Palette.accent);
		p.addChild(uot);
		// Boolean.compare puts unsynced (false) trackers before synced ones, and the stream sort
		// is stable, so each group keeps the set's order: [synced A, unsynced B, synced C] becomes
		// [B, A, C].
		List<ValueTracker> uix = k.getItems().stream().sorted((o1, o2) -> Boolean.compare(o1.isSynced(), o2.isSynced()))
				.collect(Collectors.toList());
		for(ValueTracker kw : uix) {
			// Each row is bound to the shared session, its set and its tracker, and is 5 narrower
			// than frameBox.
			ValueNodeView qw = new ValueNodeView(session, k, kw);
			qw.setWidth(frameBox.getWidth()-5.0);
			qw.setColor(Palette.iconColor);
			frameBox.addChild(qw);
		}
	}
	/**
	 * project and session are both set before rebuildPanes, which needs them. src must be
	 * non-null, since buildPanel is called on it at once.
	 */
	public PublishPanel(final Check ti, Profile2 src) {
		super(ti);
		this.project = src;
		this.session =src.buildPanel( true);
		rebuildPanes();
	};
	private void buildFooter(){

		// Refreshes the inherited handle before footer is styled and filled.
		redrawHandle();

		footer.getStyle().setText(stringSite32(3554, 286197353734098L));
		footer.addChild(new ResizablePanel(0,10.0), stringSite33(3555, 286197353734098L));
		//spacer
		footer.addChild(new ResizablePanel(105.0,0));
		final TextLabel3 cancel =new TextLabel3(stringSite34(3556, 286197353734098L), 0.7, true);
		cancel.setColor(null);
		cancel.setBold(true);
		cancel.setWidth(40);
		cancel.setHeight(15);
		// The cast picks the Panel overload of open for the null argument.
		cancel.setOnClick(() -> parent.open((Panel) null));
		footer.addChild(cancel);
		submitButton = new ShapeNode(stringSite35(3557, 286197353734098L), 0.7, Palette.primaryColor, Palette.secondaryColor);
		submitButton.setBold(true);
		submitButton.setWidth(60);
		submitButton.setHeight(15);
		submitButton.setGradient(false);
		submitButton.setColor(Color.WHITE);
		// Called before the listener is attached, so the button starts in the colours that match
		// the current title.
		refreshPublishState();
		// The listener returns the request future, or null when validation stops the publish.
		submitButton.setListener(() -> {
			return lambdaFooterPublish();
		});
		footer.addChild(submitButton);
	}
	/**
	 * Builds the form in frameBox: title, description, tags and three option toggles, each section
	 * followed by a divider and a 5-unit spacer. Inputs are created only on the first call, then
	 * restyled and re-added, so their state carries across rebuilds.
	 */
	private void addButtons() {
		redrawOutline();
		TextLabel5 org;
		// Inputs span the frameBox width less 3.
		final double w = frameBox.getWidth()-3.0;
		 org = new TextLabel5(stringSite17(3540, 286197353734098L), 0.7, Palette.primary, true);
		org.setOffsetX(0);
		frameBox.addChild(org);

		if (titleField == null) {
			titleField = new TitleInput(this, stringSite18(3541, 286197353734098L), w);
		}
		titleField.setSpacing(0);
		titleField.setPadding(0);
		titleField.setBorderWidth(1);
		titleField.setBackground(Palette.accent);
		titleField.setForeground(Palette.textColor);
		titleField.getLabel().setEnabled(false);
		titleField.setVisible(false);
		titleField.setUppercase(false);
		// mirror the typed title into the summary and update the submit button
		titleField.addListener((typed, code)->{
			summary.setText(titleField.getText());
			refreshPublishState();
		});
		frameBox.addChild(titleField);

		InsetBar rx= new InsetBar(w, 2, 0.5, 0, Palette.borderColor);
		frameBox.addChild(rx);
		frameBox.addChild(new ResizablePanel(0,5.0));

		 org = new TextLabel5(stringSite19(3542, 286197353734098L), 0.7, Palette.primary, true);
		org.setOffsetX(0);
		frameBox.addChild(org);

		if (descriptionField == null) {
			descriptionField = new DescriptionInput(this, stringSite20(3543, 286197353734098L), w);
		}
		descriptionField.setSpacing(0);
		descriptionField.setPadding(0);
		descriptionField.setBorderWidth(1);
		descriptionField.setBackground(Palette.accent);
		descriptionField.setForeground(Palette.textColor);
		descriptionField.getLabel().setEnabled(false);
		descriptionField.setVisible(false);
		descriptionField.setUppercase(false);
		frameBox.addChild(descriptionField);

		rx= new InsetBar(w, 2, 0.5, 0, Palette.borderColor);
		frameBox.addChild(rx);
		frameBox.addChild(new ResizablePanel(0,5.0));

		org = new TextLabel5(stringSite21(3544, 286197353734098L), 0.7, Palette.primary, true);
		org.setOffsetX(0);
		frameBox.addChild(org, stringSite22(3545, 286197353734098L));
		final TextLabel5 cnt =new TextLabel5(stringSite23(3546, 286197353734098L), 0.7, Palette.inactive, false);
		// The counter label is one line height plus 10 units of padding wide.
		cnt.setWidth(cnt.measureLineHeight()+5.0F*2.0F);
		frameBox.addChild(cnt,stringSite24(3547, 286197353734098L));
		// Created once, so its tags stay across rebuilds.
		if (tagList == null) {
			tagList = new ChatInput(stringSite25(3548, 286197353734098L), w, 20);

		}
		frameBox.addChild(tagList,stringSite26(3549, 286197353734098L));
		rx= new InsetBar(w, 2, 0.5, 0, Palette.borderColor);
		frameBox.addChild(rx);
		frameBox.addChild(new ResizablePanel(0,5.0));

		org = new TextLabel5(stringSite27(3550, 286197353734098L), 0.7, Palette.primary, true);
		org.setOffsetX(0);
		frameBox.addChild(org);

		if (confirmButton == null) {
			confirmButton = new ProgressLabel(stringSite28(3551, 286197353734098L), 0.8);

		}
		confirmButton.setOffsetY(0);
		confirmButton.setWidth(w);
		confirmButton.setVisible(false);
		frameBox.addChild(confirmButton);
		// The toggle link is registered only when cancelButton is first created, so it is added
		// once per panel. confirmButton already exists at that point because it is created just
		// above.
		if (cancelButton == null) {
			cancelButton = new ProgressLabel(stringSite29(3552, 286197353734098L), 0.8);
			confirmButton.addListener(a->{cancelButton.setEnabled(!confirmButton.isActive());});
			cancelButton.setEnabled(false);
		}
		cancelButton.setOffsetY(0);
		cancelButton.setWidth(w);
		cancelButton.setVisible(false);
		frameBox.addChild(cancelButton);

		if (saveDraftButton == null) {
			saveDraftButton = new ProgressLabel(stringSite30(3553, 286197353734098L), 0.8);

		}
		saveDraftButton.setOffsetY(0);
		saveDraftButton.setWidth(w);
		saveDraftButton.setVisible(false);
		frameBox.addChild(saveDraftButton);
	}
	/**
	 * Requires titleField and submitButton to exist. It uses the same rule as publish, fewer than
	 * three characters after trim: "  ab " trims to "ab", length 2, and turns grey, while "abc"
	 * gets the gradient and white text.
	 */
	private void refreshPublishState() {
		// grey out the submit button while the title is too short
		String rawtitle = titleField.getText().trim();
		if (rawtitle.length() < 3) {
			submitButton.setFillColors(Palette.borderColor, Palette.borderColor);
			submitButton.setColor(Palette.primary);
		} else {
			submitButton.setFillColors(Palette.primaryColor, Palette.secondaryColor);
			submitButton.setColor(Color.WHITE);
		}
		// Resets the title colour on each call, which clears the error colour publish sets after a
		// failed check.
		titleField.setForeground(Palette.textColor);
	}
	/**
	 * Validates the input, gathers the form and sends one report through the store. It returns the
	 * chained future, or null when a check fails, in which case nothing is sent.
	 */
	private CompletableFuture lambdaFooterPublish() {
		String titleInput = titleField.getText().trim();
		if (titleInput.length() < 3) {
			MessageUtil.postNotice(MessageType.WARNING, stringSite12(3559, 286197353734098L));
			titleField.setForeground(Palette.errorColor);
			return null;
		} else {
			String description = descriptionField.getText().trim();

			// Flags are read at click time; the draft flag is the inverse of confirmButton, so an
			// inactive confirmButton means a draft.
			boolean isDraft = !confirmButton.isActive();
			boolean isShared = cancelButton.isActive();
			boolean isPrivate = saveDraftButton.isActive();

			// A copy, so adding the pending tag does not alter the list returned by tagList.
			List<String> tagsToSend = new ArrayList<>(tagList.getTags());
			// A typed tag is folded in only while fewer than five tags are committed, so four tags
			// plus " foo " typed sends five. At five or more the typed text stays in the box and
			// is not sent.
			if(tagsToSend.size()<5) {
				String tag= JsonConfig.trimToNull(tagList.getInput().getText().trim());
				if(tag!=null) {
					String s=JsonConfig.validateLength(tag);
					// A non-null result from validateLength is a message; it is shown and the
					// whole publish is cancelled before any request.
					if(s!=null) {
						MessageUtil.postNotice(MessageType.WARNING, s);
						return null;
					}
					// The accepted tag is also committed to the list and the input is cleared, so
					// the same text is not read again as pending.
					tagsToSend.add(tag);
					tagList.addItem(new LabeledBar(tag));
					tagList.getInput().setText("");
				}
			}
			// The report carries the title, a fixed second text, the description, the tags, the
			// three flags, the project's link id and a snapshot copy.
			return ServiceHub.getInstance().getStore().createPublicProfile(ReportBuilder.buildReport(titleInput, stringSite13(3560, 286197353734098L), description,  tagsToSend, isDraft, isPrivate, isShared, this.project.getLinkId(), this.project.copySnapshot()))
					.whenCompleteAsync((response, throwable) -> {
						// Transport failure: report it, warn and leave the panel.
						if (throwable != null) {
							AppController.reportError(throwable);
							MessageUtil.postNotice(MessageType.WARNING, stringSite15(3561, 286197353734098L));
							parent.open((Panel) null);
							return;
						}

						// Server-side refusal: warn with the error appended; the panel stays open
						// so the user can retry.
						if (!response.isSuccessful()) {
							MessageUtil.postNotice(MessageType.WARNING, stringSite16(3562, 286197353734098L) + response.getError());
							return;
						}
						parent.open((Panel) null);
						// Success closes the panel, then pins and selects the returned Account;
						// the assert only runs with assertions enabled.
						Account project = (Account) response.getData();
						assert project != null;

						AppController.current.getPinned().add(project);
						parent.select(project);
					}, ModuleManager2.taskExecutor)
					.exceptionally(e -> null);
		}
	}

	/**
	 * Gives package-level access to the second toggle of a given panel.
	 */
	static ProgressLabel getSecondaryButton(PublishPanel panel){
		return panel.cancelButton;
	}
	/**
	 * Looks only at fields declared directly on c, matching the exact name and the identical type
	 * Class, and returns the first match or null. Inherited fields are not seen, so callers walk
	 * the hierarchy themselves.
	 */
	static Field findField(Class c,String n,Class t){
		for(Field f:c.getDeclaredFields()){
			if((f.getName().equals(n))&&(f.getType()==t)){return f;}
		}
		return null;
	}
	/**
	 * Matches a declared method by name, identical return type, parameter count cnt and each
	 * parameter type by identity; args must hold at least cnt entries. getDeclaredMethods has no
	 * fixed order, so among several equal matches any one may be returned.
	 */
	static Method findMethod(Class c,String n,Class rt,int cnt,Class[] args){
		for(Method m:c.getDeclaredMethods()){
			if(m.getName().equals(n)&&m.getReturnType()==rt){
				Class[] at=m.getParameterTypes();
				if(at.length==cnt){
					boolean ok=true;
					for(int i=0;i<cnt;i++){if(at[i]!=args[i]){ok=false;break;}}
					if(ok){return m;}
				}
			}
		}
		return null;
	}
	/**
	 * Searches o, then each of its interfaces depth-first, and the first match wins. Superclasses
	 * are not visited; resolveField walks those itself.
	 */
	static Field findFieldDeep(Class o,String n,Class t){
		Field f=findField(o,n,t);if(f!=null){return f;}
		Class[] i=o.getInterfaces();
		if(i!=null){for(int c=0;c<i.length;c++){f=findFieldDeep(i[c],n,t);if(f!=null){return f;}}}
		return null;
	}
	/**
	 * The same depth-first search over o and its superinterfaces, for methods.
	 */
	static Method findMethodDeep(Class o,String n,Class rt,int cnt,Class[] args){
		Method m=findMethod(o,n,rt,cnt,args);if(m!=null){return m;}
		Class[] i=o.getInterfaces();
		if(i!=null){for(int c=0;c<i.length;c++){m=findMethodDeep(i[c],n,rt,cnt,args);if(m!=null){return m;}}}
		return null;
	}
	/**
	 * Per-slot cache: an entry starts as a String and is replaced by the resolved Class, Method or
	 * Field, so later lookups skip resolution. The slot index comes from the top bits of the
	 * descriptor long and must fall in 0..4.
	 */
	private static final Object[] cacheValues=new Object[5];
	/**
	 * Decoded text for each slot; non-null means decodeSlot already ran or the slot was preset.
	 */
	private static final String[] cacheNames=new String[5];
	// decodes the slot's XOR-encoded descriptor into cacheNames once and returns the slot index
	private static int decodeSlot(long r){
		// Bits 46 and up give the slot, so r = 3L<<46 yields slot 3. A slot already decoded, or
		// already holding a resolved object, is returned unchanged.
		int s=(int)(r>>>46);
		if(cacheNames[s]!=null) return s;
		Object v=cacheValues[s];
		if(!(v instanceof String)) return s;
		int key=0;
		// Six bits from position 42, which overlap the two lowest slot bits, pick one entry of the
		// fixed key table; the value 63 falls to the default branch.
		switch((int)((r>>>42)&0x3F)){
			case 0: key=19; break;
			case 1: key=23; break;
			case 2: key=24; break;
			case 3: key=50; break;
			case 4: key=39; break;
			case 5: key=11; break;
			case 6: key=16; break;
			case 7: key=35; break;
			case 8: key=14; break;
			case 9: key=48; break;
			case 10: key=41; break;
			case 11: key=36; break;
			case 12: key=33; break;
			case 13: key=49; break;
			case 14: key=61; break;
			case 15: key=37; break;
			case 16: key=26; break;
			case 17: key=40; break;
			case 18: key=57; break;
			case 19: key=9; break;
			case 20: key=42; break;
			case 21: key=59; break;
			case 22: key=22; break;
			case 23: key=25; break;
			case 24: key=4; break;
			case 25: key=53; break;
			case 26: key=28; break;
			case 27: key=38; break;
			case 28: key=43; break;
			case 29: key=30; break;
			case 30: key=5; break;
			case 31: key=32; break;
			case 32: key=47; break;
			case 33: key=60; break;
			case 34: key=8; break;
			case 35: key=6; break;
			case 36: key=31; break;
			case 37: key=63; break;
			case 38: key=12; break;
			case 39: key=1; break;
			case 40: key=13; break;
			case 41: key=29; break;
			case 42: key=2; break;
			case 43: key=17; break;
			case 44: key=56; break;
			case 45: key=20; break;
			case 46: key=18; break;
			case 47: key=58; break;
			case 48: key=44; break;
			case 49: key=27; break;
			case 50: key=54; break;
			case 51: key=34; break;
			case 52: key=51; break;
			case 53: key=10; break;
			case 54: key=7; break;
			case 55: key=45; break;
			case 56: key=55; break;
			case 57: key=3; break;
			case 58: key=0; break;
			case 59: key=52; break;
			case 60: key=46; break;
			case 61: key=15; break;
			case 62: key=62; break;
			default: key=21; break;
		}
		int[] k=new int[6];
		// The low 42 bits hold six 7-bit groups, read most significant first. Each is reduced by
		// the key modulo 128, so group 5 with key 20 gives 5-20+128 = 113.
		for(int i=0;i<6;i++){
			int b=(int)((r>>>(7*(5-i)))&0x7F);
			int v2=b-key;
			if(v2<0)v2+=128;
			k[i]=v2;
		}
		char[] ch=((String)v).toCharArray();
		// The six values are applied in turn by XOR; the first zero value ends decoding and leaves
		// the remaining characters as stored.
		for(int i=0;i<ch.length;i++){
			int q=k[i%k.length];
			if(q==0)break;
			ch[i]=(char)(ch[i]^q);
		}
		// Stored once; later calls see cacheNames set and return early.
		cacheNames[s]=new String(ch);
		return s;
	}
	/**
	 * Loads the class named by the decoded text and caches the Class in place of the string. A
	 * slot already holding a Class returns it directly, as slot 1 does after initTables. Loading
	 * failures become a RuntimeException carrying the original exception's text.
	 */
	private static Class resolveClass(long r){
		int s=decodeSlot(r);
		Object v=cacheValues[s];
		try{
			if(v instanceof String){Class c=Class.forName(cacheNames[s]);cacheValues[s]=c;return c;}
		}catch(Exception e){throw new RuntimeException(e.toString());}
		return(Class)v;
	}
	private static Method resolveMethod(long r){
		int s=decodeSlot(r);
		Object v=cacheValues[s];
		if(!(v instanceof String)) return(Method)v;
		String d=cacheNames[s];
		// A method descriptor holds the owner, the name, then each type, with every part separated
		// and ended by character code 8. The owner and types are base-36 numbers that are
		// descriptors in turn, resolved through resolveClass.
		int p=d.indexOf(8);
		Class o=resolveClass(Long.parseLong(d.substring(0,p),36));
		int p2=p+1;
		int p3=d.indexOf(8,p2);
		String n=d.substring(p2,p3);
		// Counts the separators after the name and subtracts one for the return type. For O, n, A,
		// B, R, each followed by code 8, three follow the name, so cnt = 2: A and B are arguments
		// and R is the return type.
		int cnt=-1;int pp=p3;do{cnt++;pp++;}while((pp=d.indexOf(8,pp))>-1);cnt--;
		Class[] argTypes=new Class[cnt];
		Class rt=null;
		int pos=p3+1;
		// Reads cnt+1 types, the first cnt as arguments and the last as the return type.
		for(int i=0;i<cnt+1;i++){
			int e=d.indexOf(8,pos);
			Class t=resolveClass(Long.parseLong(d.substring(pos,e),36));
			if(i<cnt)argTypes[i]=t; else rt=t;
			pos=e+1;
		}
		Class c=o;
		// First pass: the owner and its superclasses, by their own declared methods only.
		for(;;){
			Method m=findMethod(c,n,rt,cnt,argTypes);if(m!=null){cacheValues[s]=m;return m;}
			if(c.getName().equals("java.lang.Object"))break;
			c=c.getSuperclass();if(c==null){resolveClass(232803869737685L);break;}
		}
		c=o;
		// Second pass: the interfaces of each class in the chain, searched depth-first.
		for(;;){
			Class[] ifs=c.getInterfaces();
			if(ifs!=null)for(int i=0;i<ifs.length;i++){Method m=findMethodDeep(ifs[i],n,rt,cnt,argTypes);if(m!=null){cacheValues[s]=m;return m;}}
			if(c.getName().equals("java.lang.Object"))break;
			c=c.getSuperclass();if(c==null)c=resolveClass(232803869737685L);
		}
		// No match in either pass, so it fails with the owner, return type, name and argument
		// types in the message.
		StringBuffer b=new StringBuffer();b.append("NoSuchMethodException in ").append(o.getName()).append(' ').append(rt.getName()).append(' ').append(n).append('(');
		for(int i=0;i<cnt;i++){b.append(argTypes[i].getName());if(i+1<cnt)b.append(", ");}
		b.append(')');throw new RuntimeException(b.toString());
	}
	private static Field resolveField(long r){
		int s=decodeSlot(r);
		Object v=cacheValues[s];
		if(!(v instanceof String)) return(Field)v;
		String d=cacheNames[s];
		// A field descriptor holds the owner, the name and the type, separated by code 8, with the
		// type running to the end.
		int p=d.indexOf(8);
		Class o=resolveClass(Long.parseLong(d.substring(0,p),36));
		int p2=p+1;
		int p3=d.indexOf(8,p2);
		String n=d.substring(p2,p3);
		Class t=resolveClass(Long.parseLong(d.substring(p3+1),36));
		// Checks each class's own fields, then its interfaces, before moving on to the superclass.
		Class c=o;
		for(;;){
			Field f=findField(c,n,t);if(f!=null){cacheValues[s]=f;return f;}
			Class[] ifs=c.getInterfaces();
			if(ifs!=null)for(int i=0;i<ifs.length;i++){Field g=findFieldDeep(ifs[i],n,t);if(g!=null){cacheValues[s]=g;return g;}}
			if(c.getName().equals("java.lang.Object"))break;
			c=c.getSuperclass();if(c==null)c=resolveClass(232803869737685L);
		}
		StringBuffer b=new StringBuffer();b.append("NoSuchFieldException in ").append(o.getName()).append(' ').append(t.getName()).append(' ').append(n);
		throw new RuntimeException(b.toString());
	}
	static{
		// Runs after cacheValues and cacheNames are assigned, since static initializers run in
		// textual order.
		initTables();
	}
	/**
	 * Presets slot 1 to int.class with its name filled in, so decodeSlot and resolveClass return
	 * it without loading. Slots 0, 2, 3 and 4 start as strings that are decoded on demand.
	 */
	private static void initTables(){
		Object[] s=cacheValues;String[] d=cacheNames;int p=0;
		s[0+p]="";
		s[1+p]=int.class;d[1+p]="java/lang/Integer";
		s[2+p]="";
		s[3+p]="";
		s[4+p]="";
	}
	/**
	 * Returns the String for one (int, long) pair from a call site linked on first use and kept in
	 * cell 0. A link failure is stored and rethrown on every later call; throwables from the
	 * target pass through unchanged via CallLinkage.pass. The other stringSite methods follow the
	 * same pattern, each with its own cell.
	 */
	private static String stringSite0(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(0);
		// CallLinkage.site checks that the bootstrap returned a CallSite whose target type equals
		// siteType before it is cached.
		if(l==null){try{l=CallLinkage.keep(0,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(0,null,e);}}
		// The String cast and the int and long arguments make the call type (int,long)String,
		// which invokeExact requires to match the site type exactly.
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	/**
	 * Type every string site must have: (int, long) returning String.
	 */
	private static MethodType siteType(){Class<?>[] c={int.class,long.class};return MethodType.methodType(String.class,c);}
	/**
	 * Bootstrap signature (Lookup, String, MethodType) returning CallSite, which bootstrapSite
	 * below matches.
	 */
	private static MethodType bootstrapType(){Class<?>[] c={MethodHandles.Lookup.class,String.class,MethodType.class};return MethodType.methodType(CallSite.class,c);}
	/**
	 * Looks up a static method of this class of bootstrapType and caches it in cell 1. Reflective
	 * failures are mapped to a matching LinkageError and cached like any other.
	 */
	private static MethodHandle siteBootstrap(){
		CallLinkage l=CallLinkage.cells.get(1);
		if(l==null){try{l=CallLinkage.keep(1,MethodHandles.lookup().findStatic(PublishPanel.class,"",bootstrapType()),null);}catch(ReflectiveOperationException e){l=CallLinkage.keep(1,null,CallLinkage.failure(e));}catch(LinkageError e){l=CallLinkage.keep(1,null,e);}}
		return(MethodHandle)l.get();
	}
	/**
	 * Uses cell 2, because cell 1 holds the bootstrap handle.
	 */
	private static String stringSite1(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(2);
		if(l==null){try{l=CallLinkage.keep(2,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(2,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite2(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(3);
		if(l==null){try{l=CallLinkage.keep(3,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(3,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite3(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(4);
		if(l==null){try{l=CallLinkage.keep(4,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(4,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite4(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(5);
		if(l==null){try{l=CallLinkage.keep(5,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(5,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite5(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(6);
		if(l==null){try{l=CallLinkage.keep(6,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(6,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite6(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(7);
		if(l==null){try{l=CallLinkage.keep(7,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(7,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite7(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(8);
		if(l==null){try{l=CallLinkage.keep(8,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(8,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite8(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(9);
		if(l==null){try{l=CallLinkage.keep(9,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(9,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite9(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(10);
		if(l==null){try{l=CallLinkage.keep(10,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(10,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite10(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(11);
		if(l==null){try{l=CallLinkage.keep(11,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(11,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite11(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(12);
		if(l==null){try{l=CallLinkage.keep(12,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(12,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	/**
	 * Its result is the warning posted when the title is too short.
	 */
	private static String stringSite12(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(13);
		if(l==null){try{l=CallLinkage.keep(13,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(13,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite13(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(14);
		if(l==null){try{l=CallLinkage.keep(14,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(14,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite14(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(15);
		if(l==null){try{l=CallLinkage.keep(15,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(15,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite15(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(16);
		if(l==null){try{l=CallLinkage.keep(16,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(16,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite16(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(17);
		if(l==null){try{l=CallLinkage.keep(17,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(17,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite17(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(18);
		if(l==null){try{l=CallLinkage.keep(18,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(18,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite18(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(19);
		if(l==null){try{l=CallLinkage.keep(19,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(19,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite19(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(20);
		if(l==null){try{l=CallLinkage.keep(20,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(20,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite20(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(21);
		if(l==null){try{l=CallLinkage.keep(21,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(21,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite21(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(22);
		if(l==null){try{l=CallLinkage.keep(22,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(22,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite22(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(23);
		if(l==null){try{l=CallLinkage.keep(23,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(23,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite23(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(24);
		if(l==null){try{l=CallLinkage.keep(24,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(24,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite24(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(25);
		if(l==null){try{l=CallLinkage.keep(25,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(25,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite25(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(26);
		if(l==null){try{l=CallLinkage.keep(26,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(26,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite26(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(27);
		if(l==null){try{l=CallLinkage.keep(27,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(27,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite27(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(28);
		if(l==null){try{l=CallLinkage.keep(28,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(28,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite28(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(29);
		if(l==null){try{l=CallLinkage.keep(29,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(29,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite29(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(30);
		if(l==null){try{l=CallLinkage.keep(30,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(30,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite30(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(31);
		if(l==null){try{l=CallLinkage.keep(31,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(31,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	/**
	 * Uses cell 33, because cell 32 holds the dispatch handle; the remaining string sites run up
	 * to cell 37.
	 */
	private static String stringSite31(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(33);
		if(l==null){try{l=CallLinkage.keep(33,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(33,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite32(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(34);
		if(l==null){try{l=CallLinkage.keep(34,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(34,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite33(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(35);
		if(l==null){try{l=CallLinkage.keep(35,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(35,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	private static String stringSite34(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(36);
		if(l==null){try{l=CallLinkage.keep(36,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(36,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	/**
	 * Uses cell 37, the last of the 38 cells.
	 */
	private static String stringSite35(int p0,long p1){
		CallLinkage l=CallLinkage.cells.get(37);
		if(l==null){try{l=CallLinkage.keep(37,CallLinkage.site(siteBootstrap(),MethodHandles.lookup(),"",siteType()),null);}catch(LinkageError e){l=CallLinkage.keep(37,null,e);}}
		try{return(String)((CallSite)l.get()).getTarget().invokeExact(p0,p1);}catch(Throwable t){throw CallLinkage.pass(t);}
	}
	/**
	 * Caches in cell 32 a static method of this class of dispatchType; bootstrapSite makes it the
	 * first target of every new site.
	 */
	private static MethodHandle dispatchBootstrap(){
		CallLinkage l=CallLinkage.cells.get(32);
		if(l==null){try{l=CallLinkage.keep(32,MethodHandles.lookup().findStatic(PublishPanel.class,"",dispatchType()),null);}catch(ReflectiveOperationException e){l=CallLinkage.keep(32,null,CallLinkage.failure(e));}catch(LinkageError e){l=CallLinkage.keep(32,null,e);}}
		return(MethodHandle)l.get();
	}
	/**
	 * First call on a site: resolves the target from the descriptor in the last argument and
	 * rebinds the site to it, so later calls go straight there. It then completes this call by
	 * spreading the array back into positional arguments.
	 */
	private static Object dispatchCall(MethodHandles.Lookup lk,MutableCallSite s,String n,MethodType t,Object[] a){
		try{
			MethodHandle linked=resolveHandle(lk,s,n,t,(Long)a[a.length-1]);
			// explicitCastArguments adapts the resolved handle's exact types to the site type,
			// allowing the casts and boxing that the site declares.
			s.setTarget(MethodHandles.explicitCastArguments(linked,t));
			// The linked handle keeps a trailing long parameter, added by resolveHandle, so the
			// spread length equals a.length. Checked throwables are rethrown unwrapped.
			return linked.asSpreader(Object[].class,a.length).invoke(a);
		}catch(Throwable x){throw sneakyThrow(x);}
	}
	/**
	 * Shape of the dispatch target: lookup, site, name, type and the collected arguments.
	 */
	private static MethodType dispatchType(){Class<?>[] c={MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class};return MethodType.methodType(Object.class,c);}
	/**
	 * Creates a mutable site whose first target collects all call arguments into an Object[]. It
	 * forwards them to the dispatch handle, with the lookup, the site itself, the name and the
	 * type bound in front.
	 */
	private static CallSite bootstrapSite(MethodHandles.Lookup lk,String n,MethodType t){
		MutableCallSite cs=new MutableCallSite(t);
		try{cs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchBootstrap().asCollector(Object[].class,t.parameterCount()),0,lk,cs,n,t),t));return cs;}
		catch(Exception x){throw new RuntimeException(new StringBuilder().append("").append(" : ").append(n).append(" : ").append(t.toString()).toString(),x);}
	}
	// the first character of the call name selects field access (get/set, static or not) or method invocation
	private static MethodHandle resolveHandle(MethodHandles.Lookup lk,MutableCallSite cs,String n,MethodType t,long r){
		char kind=n.charAt(0);
		java.lang.reflect.Method m=null;java.lang.reflect.Field f=null;
		try{
			MethodHandle h;Class owner;
			// Codes 227, 82, 163 and 192 select a field getter, setter, static getter and static
			// setter.
			if(kind==227||kind==82||kind==163||kind==192){f=resolveField(r);owner=f.getDeclaringClass();String fn=f.getName();Class ft=f.getType();
				if(kind==227)h=lk.findGetter(owner,fn,ft);
				else if(kind==82)h=lk.findSetter(owner,fn,ft);
				else if(kind==163)h=lk.findStaticGetter(owner,fn,ft);
				else h=lk.findStaticSetter(owner,fn,ft);
			}else{m=resolveMethod(r);owner=m.getDeclaringClass();String mn=m.getName();MethodType mt=MethodType.methodType(m.getReturnType(),m.getParameterTypes());
				// For methods, 249 selects virtual and 243 static; any other code gives a special
				// lookup with the owner as caller.
				if(kind==249)h=lk.findVirtual(owner,mn,mt);
				else if(kind==243)h=lk.findStatic(owner,mn,mt);
				else h=lk.findSpecial(owner,mn,mt,owner);
			}
			// Inserts an ignored long at the last position, so the handle accepts the site's
			// trailing descriptor. A site (Owner,int,long) for a virtual method taking an int
			// becomes (Owner,int)R plus a dropped long.
			return MethodHandles.dropArguments(h,t.parameterCount()-1,long.class);
		}catch(Exception x){StringBuilder sb=new StringBuilder();sb.append(x.getClass().getName()).append(" : ").append(f!=null?f.toString():(m!=null?m.toString():" null ")).append(" : ").append(x.toString());throw new RuntimeException(sb.toString());}
	}
	/**
	 * Throws any Throwable without wrapping: the unchecked cast is erased, so checked exceptions
	 * escape without a declaration, and callers write throw sneakyThrow(x).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable x) throws T { throw (T) x; }
	/**
	 * Immutable cell holding either a linked value or the LinkageError that linking produced,
	 * stored in a fixed shared table of 38 cells.
	 */
	private static final class CallLinkage{
		static final AtomicReferenceArray<CallLinkage> cells=new AtomicReferenceArray<>(38);
		final Object value;
		final LinkageError error;
		CallLinkage(Object v,LinkageError e){value=v;error=e;}
		/**
		 * compareAndSet keeps the first cell stored at an index. A thread that loses the race
		 * returns the winner's cell, so all callers use the same link.
		 */
		static CallLinkage keep(int i,Object v,LinkageError e){cells.compareAndSet(i,null,new CallLinkage(v,e));return cells.get(i);}
		/**
		 * A stored error is thrown on each access, so a failed link fails the same way every time
		 * without retrying.
		 */
		Object get(){if(error!=null)throw error;return value;}
		/**
		 * Runs the bootstrap with the given arguments; the result must be a CallSite whose target
		 * type equals the MethodType at a[2]. Errors pass through and other throwables become a
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle b,Object... a){
			try{
				Object cs=b.invokeWithArguments(a);
				if(!(cs instanceof CallSite))throw new ClassCastException();
				if(!((CallSite)cs).getTarget().type().equals((MethodType)a[2]))throw new WrongMethodTypeException();
				return cs;
			}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}
		}
		static Object constant(MethodHandle b,Object... a){
			try{
				if(b.type().parameterCount()<2||b.type().parameterType(0)!=MethodHandles.Lookup.class)throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)a[2]).invoke(b.invokeWithArguments(a));
			}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}
		}
		/**
		 * Converts a reflective failure into the matching LinkageError. If the cause is one it is
		 * returned as is; otherwise the later checks override the earlier ones, giving
		 * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, or
		 * IncompatibleClassChangeError for anything else. The cause is set to the original cause,
		 * or to the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException e){
			if(e.getCause() instanceof LinkageError)return(LinkageError)e.getCause();
			LinkageError r=new IncompatibleClassChangeError(e.getMessage());
			if(e instanceof IllegalAccessException)r=new IllegalAccessError(e.getMessage());
			if(e instanceof NoSuchMethodException)r=new NoSuchMethodError(e.getMessage());
			if(e instanceof NoSuchFieldException)r=new NoSuchFieldError(e.getMessage());
			r.initCause(e.getCause()==null?e:e.getCause());
			return r;
		}
		/**
		 * The same unchecked rethrow as sneakyThrow, used by the string sites.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
	}
}
