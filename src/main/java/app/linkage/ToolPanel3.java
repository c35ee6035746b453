package app.linkage;

// =================================================================================================
// Text prompt that clears the owner's state and resets its level when submitted.
class ToolPanel3 extends TextPrompt {
  // Owning scene.
  final ActorScene panel;

  ToolPanel3(final ActorScene panel, final String s, final Host2 context) {
    super(s, context);
    this.panel = panel;
  }

  @Override
  public void submit() {
    super.submit();

    panel.setState((Host2) null);
    ActorScene.getLevel(panel).reset();
  }
}
