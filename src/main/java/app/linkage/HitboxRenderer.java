/*
 * Draws a translucent box around each entity in the event's world during one render pass. render
 * saves GL state and switches to blended, untextured drawing with depth testing and depth writes
 * off. It then walks the entities, skipping any that the app filter matches while enableToggle is
 * on and any that get no color from the panel. Each remaining entity gets a box grown by its fall
 * distance, plus the SpeedLimiter module's max speed when expandToggle is on, and may get a second
 * box in the inverted color. The GL state is then restored and the context torn down.
 */
package app.linkage;

import java.awt.Color;
import java.util.Iterator;

import org.lwjgl.opengl.GL11;

public class HitboxRenderer extends EventFilter<ThemedPanel2> {

	/**
	 * Taken from the parent panel at construction and used for the toggles and the per-entity
	 * color lookup.
	 */
	private final ThemedPanel2 renderState = this.getParent();
	/**
	 * Looked up from the module manager on the first render and reused after that.
	 */
	private SpeedLimiter glowEffect;

	@MethodHint
	public void render(RenderEvent2 event) {
		final RenderContext2 context = event.getContext();
		// Paired with teardown(1.0D) at the end of render.
		context.setup(1.0D);

		BoxRenderer.pushGlState();
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA); // standard alpha blending
		GL11.glLineWidth(1.5f); // wireframe edge thickness
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_LINE_SMOOTH); // anti-aliased line edges (disabled at restore)
		GL11.glDisable(GL11.GL_DEPTH_TEST); // boxes render through walls; restored to enabled at teardown
		GL11.glDepthMask(false); // disable depth writes; boxes don't participate in depth buffer

		// These three values are passed unchanged to every drawSolidBox call.
		final double playerX = CameraState.getInterpolatedYaw();
		final double playerY = CameraState.getLastYaw();
		final double playerZ = CameraState.getLastPitch();

		try {
			if (glowEffect == null) {
				glowEffect = AppController.current.getModuleManager().getModule(SpeedLimiter.class);
			}
		} catch (RenderException e1) {
			throw e1;
		}

		PositionHolder playerPos;
		try {
			// playerPos stays null unless the cached config value is at least 35 and the session
			// count is non-zero. When it is null, the three offsets below are also null and no
			// translation is applied.
			playerPos = Config3.getCachedValue() >= 35 && Settings.getSession().getCount() != 0
					? context.getPlayerPosition()
					: null;
		} catch (RenderException e2) {
			throw e2;
		}

		Vec32 velocity;
		try {
			velocity = playerPos != null ? playerPos.getVelocity() : null;
		} catch (RenderException e1) {
			throw e1;
		}

		Double playerRenderX;
		try {
			// Each offset is a CameraState value minus the matching velocity component, so a value
			// of 10.0 with a velocity x of 0.5 gives 9.5.
			playerRenderX = playerPos != null
					? Double.valueOf(CameraState.getInterpolatedYaw() - velocity.getX())
					: null;
		} catch (RenderException e1) {
			throw e1;
		}

		Double playerRenderY;
		try {
			playerRenderY = playerPos != null
					? Double.valueOf(CameraState.getLastYaw() - velocity.getY())
					: null;
		} catch (RenderException e1) {
			throw e1;
		}

		Double playerRenderZ;
		try {
			playerRenderZ = playerPos != null
					? Double.valueOf(CameraState.getLastPitch() - velocity.getZ())
					: null;
		} catch (RenderException e1) {
			throw e1;
		}

		final Iterator<?> entityIterator = event.getWorld().getEntities().iterator();
		Entity2 entity;

		while (entityIterator.hasNext()) {
			final Object rawEntity = entityIterator.next();
			entity = new Entity2(rawEntity);

			try {
				if (AppController.current.getFilter().matches(entity) && renderState.enableToggle.getValue())
					continue;
			} catch (RenderException e) {
				throw e;
			}
			Color color;
			try {
				color = renderState.resolveColor(event.getScheme(), rawEntity);
				if (color == null)
					continue;
			} catch (RenderException e) {
				throw e;
			}

			double prevPosZ = entity.getPrevPosZ();
			double prevPosY = entity.getPrevPosY();
			double prevPosX = entity.getPrevPosX();
			// interpolate between the previous and current position by the partial tick
			double renderX = prevPosZ + (entity.getPosX2() - prevPosZ) * (double) event.getTicks();
			double renderY = prevPosY + (entity.getPosY() - prevPosY) * (double) event.getTicks();
			double renderZ = prevPosX + (entity.getPosZ() - prevPosX) * (double) event.getTicks();

			try {
				// Undone by the opposite translation at the end of each iteration, so the offset
				// does not build up across entities.
				if (playerPos != null)
					GL11.glTranslated(playerRenderX, playerRenderY, playerRenderZ);
			} catch (RenderException e) {
				throw e;
			}
			float expansion;
			try {
				expansion = entity.getFallDistance() + (renderState.expandToggle.getValue().booleanValue()
						? glowEffect.getMaxSpeed()
						: 0.0f);
			} catch (RenderException e) {
				throw e;
			}
			final BoundingBox baseBox = entity.getBoundingBox();
			final BoundingBox expandedBox = baseBox.grow(expansion, expansion, expansion);
			// The box is placed at the interpolated point, shifted back by half its expanded
			// extents. The size arguments are given as the z extent, then the height, then the x
			// extent.
			BoxRenderer.drawSolidBox(
					renderX - (expandedBox.getMaxX() - expandedBox.getMinX()) / 2.0D, renderY + (double) (expandedBox.getMinY() - entity.getPosY()), renderZ - (expandedBox.getMaxZ() - expandedBox.getMinZ()) / 2.0D,
					expandedBox.getMaxZ() - expandedBox.getMinZ(), expandedBox.getMaxY() - expandedBox.getMinY(),
					expandedBox.getMaxX() - expandedBox.getMinX(), 0.1D, color, null, playerX, playerY, playerZ);

			try {
				// The second box is grown by fall distance only, so it shows the box without the
				// speed expansion.
				if (glowEffect.getMaxSpeed() > 0.0f && renderState.expandToggle.getValue()
						&& renderState.itemToggle.getValue()) {
					final BoundingBox innerBox = baseBox.grow(entity.getFallDistance(), entity.getFallDistance(),
							entity.getFallDistance());
					// Each channel becomes 255 minus the original value, so red 200 becomes 55,
					// and alpha is fixed at 70.
					final Color invertedColor = new Color(255 - color.getRed(), 255 - color.getGreen(),
							255 - color.getBlue(), 70);

					BoxRenderer.drawSolidBox(
							renderX - (innerBox.getMaxX() - innerBox.getMinX()) / 2.0D, renderY - (double) (innerBox.getMinY() - entity.getPosY()),
							renderZ - (innerBox.getMaxZ() - innerBox.getMinZ()) / 2.0D, innerBox.getMaxZ() - innerBox.getMinZ(),
							innerBox.getMaxY() - innerBox.getMinY(), innerBox.getMaxX() - innerBox.getMinX(), 0.1D, invertedColor, null,
							playerX, playerY, playerZ);
				}
			} catch (RenderException e) {
				throw e;
			}

			try {
				if (playerPos != null)
					GL11.glTranslated(-playerRenderX, -playerRenderY, -playerRenderZ);
			} catch (RenderException e) {
				throw e;
			}
		}

		// These calls undo the setup above before popGlState restores the saved state.
		GL11.glDepthMask(true); // restore depth writes
		GL11.glEnable(GL11.GL_DEPTH_TEST); // restore depth test
		GL11.glEnable(GL11.GL_TEXTURE_2D); // restore texture2D
		GL11.glDisable(GL11.GL_LINE_SMOOTH); // disable line smooth
		GL11.glDisable(GL11.GL_BLEND); // disable alpha blending
		BoxRenderer.popGlState(); // restore saved state
		context.teardown(1.0D);
	}

	public HitboxRenderer(ThemedPanel2 group, String name) {
		super(group, name);
	}
}
