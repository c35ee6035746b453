/*
 * Builds a toolbar panel whose content area starts out hidden.
 */
package app.linkage;

public class OptionsPanel2 extends ToolbarPanel {

  public OptionsPanel2(PingTarget context, AbstractPanel toolbarPanel) {
    super(context, toolbarPanel, false);
    getContent().setVisible(false);
  }
}
