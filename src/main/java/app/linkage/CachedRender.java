package app.linkage;

public class CachedRender {
	
	protected static GlContext gl = RendererRegistry.getRenderer();
	
	private Runnable renderer;
	private int displayList = -1;
	
	private void buildDisplayList() {
		if (displayList != -1) throw new RuntimeException("Attempt to build the display list more than once in CachedRender");
		displayList = gl.genLists(1);
	
		GlStateGuard.save();

		// build it
		gl.newList(displayList, 4864);
		renderer.run();
		gl.endList();
		
		GlStateGuard.restore();
	}
	
	public CachedRender(Runnable renderer) {
		this.renderer = renderer;

		buildDisplayList();
	}
	
	/**
	 * Render the built display list. You can call this more than once.
	 */
	public void render() {
		if (displayList == -1) throw new RuntimeException("Attempt to render cached operations that have been destroyed");

		GlStateGuard.save();

		// render the built display list
		gl.callList(displayList);

		GlStateGuard.restore();
	}

	public void destroy() {
		gl.deleteLists(displayList, 1);
		displayList = -1;
	}
}
