/*
 * Declares a drawing-surface contract: position and size queries, image and text drawing, cursor
 * setting, buffer swapping, input and timestamp access.
 */
package app.linkage;

import org.lwjgl.input.Cursor;

public interface DisplayHost {
	InputState getInput();
	void drawImage(BufferSource img, int x, int y) throws GridException;
	void setCursor(Cursor cursor, int handX, int handY) throws GridException;
	void drawText(String txt, int width, int height) throws GridException;
	int getHeight();
	Event2 getSurface();
	int getY();
	int getWidth();
	int getX();
	void swapBuffers();
	long getTimestamp();
}
