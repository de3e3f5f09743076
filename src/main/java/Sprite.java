import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 =================================================================================================
 CLASS
 =================================================================================================
 */

/** Object encapsulating one or more frames of a multi-state and/or multi-frames sprite. Each state
 of the sprite is a horizontal strip of frames. Use PNG frames which have been generated to have
 uniform size (ie. with a transparent pixel at the bottom right corner, if necessary).
 */
public final class Sprite {

	// ************************************************************************
	// SPRITE CLIPPING AREA
	// ************************************************************************

	/** Rightmost pixel on sprite clip rectangle */
	public static int clipRight;
	/** Bottommost pixel on sprite clip rectangle */
	public static int clipBottom;
	/** Topmost pixel on sprite clip rectangle */
	public static int clipTop;

	// ***********************************************************
	// SPRITE ANIMATION DATA
	// ***********************************************************

	/** Image holding all frames of this sprite */
	public Image image;

	// ***********************************************************
	// SPRITE FRAME SIZE
	// ***********************************************************

	/** Number of horizontal pixels in each frame of this sprite */
	public int width;
	/** Number of vertical pixels in each frame of this sprite */
	public int height;

	// ************************************************************************
	// CONSTRUCTOR
	// ************************************************************************

	/** Constructor sets up sprite
	 * @param fileName Name of PNG file to use for sprite
	 * @param width Number of displayable pixels in a single frame of this sprite
	 * @param height Number of displayable scan lines in a single frame of this sprite
	 */
	public Sprite(String fileName, int width, int height) {
		//Reset clip area
		clipRight = Spelldango.screenWidth + 1;
		// These bounds are static and shared by every sprite, so constructing any sprite resets
		// them for all sprites from the game's screen and play area sizes.
		clipBottom = Spelldango.areaHeight + 1;
		clipTop = Spelldango.areaTop;


		//Copy sprite properties
		this.width = width;
		this.height = height;

		// This stays at 32 after the search when no cached path matches, which is how the
		// not-found case is detected below.
		int nIndex;

		//Search for similar existing image
		for (nIndex = 0; nIndex < 32; nIndex++) {
			// Empty slots can sit between used ones, so the search skips them and checks all 32
			// entries.
			if (Spelldango.imageCachePaths[nIndex] == null) {
				continue;
			}

			// An exact path match reuses the cached Image, so sprites loaded from the same file
			// share one image object.
			if (Spelldango.imageCachePaths[nIndex].compareTo(fileName) == 0) {
				break;
			}
		}

		//Found similar image
		if (nIndex < 32) {
			//........................................................
			//GET SIMILAR IMAGE
			//........................................................

			//Copy image reference
			this.image = Spelldango.imageCache[nIndex];
		} else {
			//........................................................
			//ATTEMPT TO CREATE NEW IMAGE
			//........................................................

			try {
				//.....................................................
				//CREATE IMAGE FROM RESOURCE
				//.....................................................

				//Create image from resource
				image = Image.createImage(fileName);
			} catch (Exception ex) {
			}

			//.........................................................
			//ADD IMAGE TO INTERNAL TABLE
			//.........................................................

			//Locate free entry
			for (nIndex = 0; nIndex < 32; nIndex++) {
				// The first empty slot is taken. If all 32 are used, the image still serves this
				// sprite but is not cached.
				if (Spelldango.imageCachePaths[nIndex] == null) {
					break;
				}
			}

			if (nIndex < 32) {
				Spelldango.imageCache[nIndex] = image;
				Spelldango.imageCachePaths[nIndex] = fileName;
			}
		}

	} // Sprite()

	// ************************************************************************
	// DISPLAY SINGLE SPRITE FRAME
	// ************************************************************************

	/** Draws a frame with its top-left corner, or its center if centered is set, at (x, y) */
	public final void drawCentered(Graphics g, int x, int y, int frame, int state, boolean centered) {
		// Make sure that image is valid
		if (image == null) {
			// No image loaded, so nothing is drawn.
			return;
		}

		// Check if frame should be drawn using it's center point
		if (centered) {
			// Reset drawing location
			x -= width >> 1;
			// Halving rounds down, so a 24x16 frame centered at (100, 50) gets its top-left corner
			// at (88, 42).
			y -= height >> 1;
		}

		// Check if frame is visible on the screen
		if ((x >= Sprite.clipRight) || (x <= -width) || (y >= Sprite.clipBottom)
				|| (y <= -height)) {
			return;
		}

		// Draw the frame clipped to its bounds
		g.setClip(x, y, width, height);
		// The clip shows a single frame. Shifting the whole image brings column "frame" and row
		// "state" into it. With width 16 and frame 2, the image is drawn at x - 32.
		g.drawImage(image, x - width * frame, y - height * state, 0);
		// Clip is kept in the Graphics state, so it is restored to the full area before later
		// drawing.
		g.setClip(0, 0, clipRight, clipBottom);
	}

	/** Draws a frame with its bottom-left corner at (x, y) */
	public final void draw(Graphics g, int x, int y, int frame, int state) {
		//Make sure that image is valid
		if (image == null) {
			return;
		}

		//Fix y position
		y -= height;

		//Check if frame is visible on the screen
		if ((x >= clipRight) || (x <= -width) || (y >= clipBottom) || (y <= clipTop - height)) {
			// Unlike drawCentered, the top test uses clipTop, so frames lying wholly above the
			// play area are skipped.
			return;
		}

		//Draw the frame clipped to its bounds
		g.setClip(x, y, width, height);
		g.drawImage(image, x - width * frame, y - height * state, 0);
		g.setClip(0, 0, clipRight, clipBottom);
	}
} // Sprite
