package app.linkage;

import org.lwjgl.opengl.GL11;

/**
 * Holds the settings of a stencil test to be applied later.
 */
public class StencilState {
	/** The stencil function to apply */
	public int func;
	/** The references stencil value */
	public int ref;
	/** The mask for reads/writes */
	public int mask;
	/** The operation applied on stencil test failure */
	public int sFail;
	/** The operation applied on depth buffer test failure */
	public int zFail;
	/** The operation applied on stencil test pass */
	public int zPass;
	
	/**
	 * Create a new stencil state
	 * 
	 * @param manager The manager to which this state belongs
	 * @param func The stencil function to apply
	 * @param ref The references stencil value
	 * @param mask The mask for reads/writes
	 * @param sFail The operation applied on stencil test failure
	 * @param zFail The operation applied on depth buffer test failure
	 * @param zPass The operation applied on stencil test pass
	 */
	public StencilState(StencilManager manager, int func, int ref, int mask, int sFail, int zFail, int zPass) {
		// Values are only stored here; nothing reaches OpenGL until apply runs.
		this.func = func;
		this.ref = ref;
		this.mask = mask;
		this.sFail = sFail;
		this.zFail = zFail;
		this.zPass = zPass;
	}
	
	/**
	 * Apply the state to the OpenGL
	 */
	public void apply() {
		// Sets both the stencil test and the buffer update operations; call it on the thread
		// holding the current OpenGL context.
		GL11.glStencilFunc(func, ref, mask);
		GL11.glStencilOp(sFail, zFail, zPass);
	}
}
