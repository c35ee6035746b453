package app.linkage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * Renders an item into an 18x18 offscreen framebuffer, then draws that framebuffer's texture as a
 * quad. The framebuffer field is replaced on every render.
 */
class IconRenderer {

	RenderTarget framebuffer;

/*! @method drawQuad
	@abstract Given x and y coordinates, size &amp; transparency, draws the framebuffer texture as a quad
*/

	void drawQuad(float xpos, float ypos, int width, int height, float alpha)
	{
	float	x_start, x_end;
	float	y_start, y_end;
	boolean	has_blend;
	boolean	has_alpha;
	boolean	has_lit;
	boolean	has_texture;
	int		prev_tex;
	
		// save the current GL state
		
		GL11.glEnable( GL11.GL_COLOR_MATERIAL );
		
		// Each capability is sampled before anything is changed, so the flags describe the
		// caller's state and not this method's.
		has_texture = GL11.glIsEnabled( GL11.GL_TEXTURE_2D );
		has_lit = GL11.glIsEnabled( GL11.GL_LIGHTING );
		has_alpha = GL11.glIsEnabled( GL11.GL_ALPHA_TEST );
		has_blend = GL11.glIsEnabled( GL11.GL_BLEND );
		
		if ( has_texture == false )
		{
		GlState.enableTexture2D();
		}
		
		if ( has_lit != false )
		{
		GlState.disableLighting();
		}
		
		if ( has_lit != false )
		{
		GlState.disableLighting();
		}
		
		if ( has_alpha == false )
		{
		GlState.enableAlphaTest();
		}
		
		if ( has_blend == false )
		{
		GlState.enableBlend();
		}
		
		// Read before syncTextureBinding so that line 92 can rebind the caller's texture.
		prev_tex = GL11.glGetInteger( GL11.GL_TEXTURE_BINDING_2D );
		framebuffer.syncTextureBinding();
				
		// White leaves the texture colours as they are, so the alpha argument only sets the quad's
		// opacity.
		GL11.glColor4f( 1.00f , 1.00f , 1.00f , alpha ); 
		
		GL11.glPushMatrix();
		
		// render the texture, flipped vertically
		
		x_start = 1.00f;
		y_start = 1.00f;
		
		x_end = 0.00f;
		y_end = 0.00f;

		// The vertex at (xpos, ypos) samples t = 1, so the framebuffer's top row lands on the
		// quad's top edge even though GL stores rows bottom-up.
		GL11.glBegin( GL11.GL_QUADS );
			GL11.glTexCoord2f( x_start , y_start );		GL11.glVertex2f( xpos + width , ypos );
			GL11.glTexCoord2f( x_end , y_start );		GL11.glVertex2f( xpos , ypos );
			GL11.glTexCoord2f( x_end , y_end );			GL11.glVertex2f( xpos , ypos + height );
			GL11.glTexCoord2f( x_start , y_end );		GL11.glVertex2f( xpos + width , ypos + height );
		GL11.glEnd();
		
		GL11.glPopMatrix();
		
		// restore the GL state
		
		framebuffer.restoreTexture();

		GlState.bindTexture( prev_tex );
		
		if ( has_texture == false )
		{
		GlState.disableTexture2D();
		}

		if ( has_lit != false )
		{
		GlState.enableLighting();
		}
		
		if ( has_alpha == false )
		{
		GlState.disableAlphaTest();
		}
		
		if ( has_blend == false )
		{
		GlState.disableBlend();
		}
	}

/*! @method renderIntoFramebuffer
	@abstract Creates the offscreen framebuffer and renders the item into it
*/

	private void renderIntoFramebuffer(GlDepthHolder item)
	{
	int	prev_framebuffer;
	boolean	has_stencil_test;
	int fb_width;
	int fb_height;
	IntBuffer viewport;
	ByteBuffer viewport_buffer;
	int	prev_tex;
	boolean	has_texture;
		
		// framebuffer size 
		
		fb_width = 18;
		// Must stay equal to the 18 in glOrtho at line 201 and to the 18-pixel sprite cells at
		// line 342.
		fb_height = 18;
		
		// save the current GL state
		
		prev_framebuffer = GL11.glGetInteger( GL30.GL_FRAMEBUFFER_BINDING );
		
		prev_tex = GL11.glGetInteger( GL11.GL_TEXTURE_BINDING_2D );
		
		// A scissor box set by the caller would also clip the clear and the draw inside the
		// offscreen framebuffer.
		has_stencil_test = GL11.glIsEnabled( GL11.GL_SCISSOR_TEST );
		has_texture = GL11.glIsEnabled( GL11.GL_TEXTURE_2D );
		
		// disable scissoring

		if ( has_stencil_test != false )
		{
		GL11.glDisable( GL11.GL_SCISSOR_TEST );
		}
		
		if ( has_texture == false )
		{
		GlState.enableTexture2D();
		}
				
		// save the old viewport
		
		viewport_buffer = ByteBuffer.allocateDirect( 16 * 4 );
		// GL writes the viewport through this direct buffer in native byte order. Only the first
		// four ints are read.
		viewport_buffer.order( ByteOrder.nativeOrder() );
		
		viewport = viewport_buffer.asIntBuffer();
		
		GlStack.getInteger( GL11.GL_VIEWPORT , viewport );
		
		// modify the matrix stack
		
		GL11.glPushMatrix();
		
		// create the offscreen framebuffer

		framebuffer = new RenderTarget( fb_width , fb_height , true );

		framebuffer.allocate( fb_width , fb_height );
			
		// enter the offscreen render context
		
		framebuffer.bindFramebuffer( true );
		
		GlState.enableDepthTest();
		GlState.enableBlend();

		GL11.glEnable( GL11.GL_DEPTH_TEST );
		
		GlState.enableBlend();

		// clear the framebuffer
		
		GL11.glClearColor( 0.00f , 0.00f , 0.00f , 0.00f );
		
		GL11.glClear( GL11.GL_COLOR_BUFFER_BIT );
		GL11.glClear( GL11.GL_DEPTH_BUFFER_BIT );
		
		// construct the projective camera
		
		GL11.glMatrixMode( GL11.GL_PROJECTION );
		
		GL11.glPushMatrix();
		
		GL11.glLoadIdentity();
		
		// With top set to 0, y grows downward, matching the 2D sprite coordinates.
		GL11.glOrtho( 0.00f , 18.00f , 18.00f , 0.00f , -1000.00f , 3000.00f );
		
		GL11.glMatrixMode( GL11.GL_MODELVIEW );
		
		GL11.glPushMatrix();
		
		GL11.glLoadIdentity();
		
		// Eye z of -2000 lies between the near and far planes (-1000..3000), so depth-tested
		// geometry near z = 0 is kept.
		GL11.glTranslatef( 0.00f , 0.00f , -2000.00f );
		
		// draw the icon

		MatrixStack.begin();
		
		GlState.disableLighting();
		
		GL11.glEnable( GL12.GL_RESCALE_NORMAL );

		GL11.glPushMatrix();
		
		// disable blend
			
		GlState.disableBlend();
		
		drawIcon( item , fb_width , fb_height );	
		
		GL11.glPopMatrix();
		
		// remove the projective camera
			
		GL11.glMatrixMode( GL11.GL_MODELVIEW );

		// Pops must mirror the pushes: modelview here (pushed at 205), projection at 241 (pushed
		// at 197), and the outer push from line 167 at 257.
		GL11.glPopMatrix();
		
		framebuffer.syncTextureBinding();
		
		// remove the projective camera properties
			
		GL11.glMatrixMode( GL11.GL_PROJECTION );

		GL11.glPopMatrix();
		
		GL11.glMatrixMode( GL11.GL_MODELVIEW );
			
		MatrixStack.end();
		
		GL11.glDisable( GL12.GL_RESCALE_NORMAL );
		
		// exit the offscreen render context

		framebuffer.syncTextureBinding();
		
		framebuffer.bind();
		
		// restore the old matrix context
		
		GL11.glPopMatrix();
		
		// restore the GL state
		
		GL11.glViewport( viewport.get( 0 ) , viewport.get( 1 ) , viewport.get( 2 ) , viewport.get( 3 ) );	
						
		// Rebinding the caller's framebuffer after resetting the viewport returns drawing to the
		// caller's target.
		GL30.glBindFramebuffer( GL30.GL_FRAMEBUFFER , prev_framebuffer );
		
		GlState.bindTexture( prev_tex );
		
		// Re-enable scissoring
		
		if ( has_stencil_test != false )
		{
		GL11.glEnable( GL11.GL_SCISSOR_TEST );
		}
		
		if ( has_texture == false )
		{
		GlState.disableTexture2D();
		}
	}

	static void renderFrame(IconRenderer renderer, GlDepthHolder item)
	{
        renderer.renderIntoFramebuffer(item);
	}

	/*! @method drawIcon
	@abstract Our special "Render item" method
	@params item		- the item to be drawn
	@params width      - width of drawRect
	@params height		- height of drawRect
*/

	public void drawIcon( GlDepthHolder item , int width , int height )
	{
	 ItemHolder	item_draw;
	NodeRef		item_ref;
	int					x, y;	
		
		// from value 35 on the full item is rendered, below it the icon comes from the sprite sheet
				
		if ( Config3.getCachedValue() >= 35 )
		{
		item_draw = ContextFactory.create().getHolder(item.getFormat());
		
		GameClient.getInstance().bind( item_draw.getItemRef().getTexture() );
				
		GL11.glPushMatrix();
	
        GL11.glColor4f( 1.00f , 1.00f , 1.00f , 1.00f );

		GlState.disableDepthTest();
		
		Particles.draw( StackHandle.create(), 0 , 0 , 0 , width , height , item_draw );
		
		GL11.glPopMatrix();	
		
		}
		else
		{

		GameClient.getInstance().bind( ViewState.inventoryTexture() );
		
		item_ref = NodeRef.getAt( item.getFormat() ) ;
		
		if ( !item_ref.hasIcon() )
		{
		return;
		}
		
		// The index of the icon within the sprite sheet
		y = item_ref.getIconIndex();
		// Sheet layout is 8 icons per row in 18-pixel cells, starting at v = 198. For example,
		// index 19 gives u = 3*18 = 54 and v = 198 + 2*18 = 234.
		x = y;
		
		
		// Renders the proper icon from the sprite sheet
		
		GL11.glPushMatrix();
		
        GL11.glColor4f( 1.00f , 1.00f , 1.00f , 1.00f );

		GlState.disableDepthTest();

		GLColor.drawTexturedRect( 0 , 0 , ( x % 8 ) * 18 , 198  + ( ( y / 8 ) * 18 ) , width , height );
	
		GL11.glPopMatrix();
		
		}

	}

}
