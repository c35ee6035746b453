package app.linkage;

import java.awt.Color;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.opengl.GL11;

public class EntityEsp extends GameHost {

	//ticks since each position was reported
	//entries are dropped after 200 ticks
	private final ConcurrentHashMap<Object, Integer> ticksByTarget = new ConcurrentHashMap<>();

	private final Timer spawnTimer = new Timer();

	private final CameraState viewport = Settings.getValueHolder();

	public EntityEsp() {
		super(Strings.get(57), 0, 0xF392FF, ModuleCategory.RENDER, Strings.get(58));
	}

	/**
	 * Ages every tracked position by one tick and drops those that reached 200 ticks.
	 *
	 * @param event the tick event
	 */
	@MethodHint
	public void onTick(final ActionEvent2 event) {
		
		//adjust times and removal set
		for (final Object key : this.ticksByTarget.keySet()) {
			Integer value = ticksByTarget.get(key);
			if (value >= 200) {
				ticksByTarget.remove(key);
				continue;
			}
			
			ticksByTarget.put(key, value + 1);
		}
		
	}

	@MethodHint
	public void onRender(final RenderEvent2 event) {
		
		Settings.getTimer().setSpeed(1.0d);

		//setup render state
		BoxRenderer.pushGlState();
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(770, 771);
		GL11.glLineWidth(1.5F);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_LINE_SMOOTH);
		GL11.glDisable(GL11.GL_DEPTH_TEST);
		GL11.glDepthMask(false);

		final double ltYaw = CameraState.getInterpolatedYaw();

		final double rtYaw = CameraState.getLastYaw();

		final double rtPitch = CameraState.getLastPitch();

		for (final Object entObj : Settings.getWorld().getLoadedEntities()) {

			Entity2 entity = new Entity2(entObj);

			if (!entity.matchesFilter(Constants.targetEntities)) continue;

			//set positions
			final double rtXPos = entity.getPrevPosZ() + (entity.getPosX2() - entity.getPrevPosZ()) * event.getTicks();
			final double rtYPos = entity.getPrevPosY() + (entity.getPosY() - entity.getPrevPosY()) * event.getTicks();
			final double rtZPos = entity.getPrevPosX() + (entity.getPosZ() - entity.getPrevPosX()) * event.getTicks();

			final float f = entity.getFallDistance();

			final BoundingBox axisalignedbb = entity.getBoundingBox().expand(f, f, f);

			final Color clr = new Color(0x23FFFFFF, true);

			BoxRenderer.drawSolidBox(rtXPos - (axisalignedbb.getMaxX() - axisalignedbb.getMinX()) / 2.0D,
					rtYPos + (axisalignedbb.getMinY() - entity.getPosY()),
					rtZPos - (axisalignedbb.getMaxZ() - axisalignedbb.getMinZ()) / 2.0D,
					axisalignedbb.getMaxZ() - axisalignedbb.getMinZ(),
					axisalignedbb.getMaxY() - axisalignedbb.getMinY(),
					axisalignedbb.getMaxX() - axisalignedbb.getMinX(), 0.1D, Color.WHITE, clr, ltYaw, rtYaw, rtPitch);

		}
		
		//draw a red box at each tracked position
		for (final Object key : this.ticksByTarget.keySet()) {
			
			//get the mapped key pos
			BlockPosHolder blockPos = new BlockPosHolder(key);
			
			final double rtXPos = blockPos.getX();

			final double rtYPos = blockPos.getY();

			final double rtZPos = blockPos.getZ();

			final Color clr = new Color(0x23FF0200, true);

			//draw solid
			BoxRenderer.drawSolidBox(rtXPos, rtYPos, rtZPos, 1.0D, 1.0D, 1.0D, 0.1D, Color.RED, clr, ltYaw, rtYaw, rtPitch);

		}

		GL11.glDepthMask(true);
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glDisable(GL11.GL_LINE_SMOOTH);
		GL11.glDisable(GL11.GL_BLEND);
		GL11.glPopMatrix();

		Settings.getTimer().setTickRate(1.0);

	}

	@MethodHint
	public void onPacket(final PacketEvent event) {

		GlHandleBase packet = event.getPacket();
		
		//only handle the matching packet types
		if (!packet.isType(Constants.spawnPackets)) return;

		GlQueryHolder query = new GlQueryHolder(packet.getData());
		
		BlockPosHolder pos = query.getRange();
		
		//ignore positions outside the world bounds
		if (pos.getX() < -30000000) return;
		if (pos.getZ() < -30000000) return;
		if (pos.getX() >= 30000000) return;
		if (pos.getZ() >= 30000000) return;
		if (pos.getY() < 0) return;
		if (pos.getY() >= 256) return;
		
		//exit if this position is already tracked
		if (this.ticksByTarget.containsKey(pos.key())) return;
	
		//exit if 1024 positions are already tracked
		if (this.ticksByTarget.size() >= 1024) return;
		
		this.ticksByTarget.put(pos.key(), 0);
	}

}
