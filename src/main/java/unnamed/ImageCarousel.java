package unnamed;

import evdelia.ujc.ui.UJC;

import javax.microedition.lcdui.Image;

/**
 * One image holding imageCount frames side by side. With more than one frame, a background thread
 * slides between them.
 */
public class ImageCarousel implements Runnable {
	public Image currentImage;
	public String widthSpec;
	public int offsetX;
	public int imageCount;
	public int currentIndex;
	public int previousIndex;
	public boolean selectable;
	public boolean leftPressed;
	public boolean rightPressed;
	public int targetOffsetX;
	public int frameWidth;
	public int frameHeight;
	private Thread animator;
	private boolean released;
	private long lastMoveTime = 0;
	private byte[] rawData;

	public ImageCarousel(byte[] data, int count, boolean selectable, String widthSpec) {
		animator = new Thread(this);
		this.selectable = selectable;
		imageCount = count;
		rawData = data;
		Image img = Image.createImage(rawData, 0, rawData.length);
		this.widthSpec = widthSpec;
		// A 300 px wide image with 3 frames gives 100. A count of 0 throws.
		frameWidth = img.getWidth() / count;
		currentImage = img;
		fitToScreen();
		if (count > 1) {
		    // The raw bytes are kept only for a single frame, so fitToScreen can decode it again
		    // at the fitted size.
		    rawData = null;
			animator.start();
		}
	}

	public void fitToScreen() {
		if (currentImage != null) {
			frameHeight = currentImage.getHeight();
			// Height is capped at a quarter of the space left below the top offset and both screen
			// offsets.
			int limit = (BrowserCanvas.screenHeight - BrowserCanvas.topOffset -
					UJC.currentStyle.footerHeight - UJC.currentStyle.headerHeight) / 4;

			if (frameHeight > limit) {
				frameHeight = limit;
			}

			if (imageCount == 1 && rawData != null) {

				if (widthSpec != null && widthSpec.trim().length() > 0) {
					frameWidth = BrowserCanvas.parseDimension(widthSpec, BrowserCanvas.screenWidth);
					if (frameWidth > BrowserCanvas.screenWidth) {
						frameWidth = BrowserCanvas.screenWidth;
					}
				} else {
					frameWidth = BrowserCanvas.screenWidth;
				}

				// The height follows that width in the image's proportions: 352 x 40 at 88 px
				// gives 10.
				int h = (frameWidth * currentImage.getHeight()) / currentImage.getWidth();
				frameHeight = h;

				if (h > limit) {
					frameHeight = limit;
				}

				currentImage = ImageDecoder.decodeImage(rawData, frameWidth, frameHeight);

			}
		}

	}

	/**
	 * Ignored while a slide runs. Wraps at both ends. previousIndex keeps the old frame until the
	 * slide ends.
	 */
	public void advance(int direction) {
		if (previousIndex == currentIndex) {
			if (currentIndex + direction >= 0 && currentIndex + direction < imageCount) {
				previousIndex = currentIndex;
				currentIndex += direction;
			} else if (currentIndex + direction < 0 ) {
				previousIndex = currentIndex;
				currentIndex = imageCount - 1;
			} else if (currentIndex + direction >= imageCount) {
				previousIndex = currentIndex;
				currentIndex = 0;
			}

			lastMoveTime = System.currentTimeMillis();
			notifyAnimator();
		}
	}

	public void run() {
		while (!released) {
			if (currentIndex != previousIndex) {
				// we dont want to offset for more than 500 ms
				int elapsed = (int)(System.currentTimeMillis() - lastMoveTime);
				if (elapsed > 500) {
					elapsed = 500;
				}

				int direction = currentIndex > previousIndex ? 1 : -1;

				// Wrapping between last and first frames reverses the sign, so the slide keeps its
				// direction.
				if (currentIndex == imageCount - 1 && previousIndex == 0) {
					direction = -1;
				} else if (previousIndex == imageCount - 1 && currentIndex == 0) {
					direction = 1;
				}

				// Moves one screen width over 500 ms. At 250 ms on a 240 px screen with direction 1,
				// the offset is 120 - 120 = 0.
				int lastPos = (BrowserCanvas.screenWidth / 2 -
						(((direction * elapsed *
								BrowserCanvas.screenWidth) / 500)));

				offsetX = lastPos;
				targetOffsetX = lastPos + (BrowserCanvas.screenWidth * direction);

				// Once 500 ms have passed, the slide ends and the thread goes back to waiting.
				if (elapsed >= 500) {
					previousIndex = currentIndex;
					rightPressed = false;
					leftPressed = false;
				}

				((BrowserCanvas) UJC.getCurrentScreen()).repaint();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {

				}

			} else {
				// Waits until advance calls notifyAnimator. The test is made again under the lock, so
				// an advance that ran since the test above is not missed.
				synchronized (animator) {
					try {
						if (!released && currentIndex == previousIndex) animator.wait();
					} catch (InterruptedException ignore) {

					}
				}


			}
		}
	}

	/** Ends the slide thread; called when the canvas drops or replaces this carousel. */
	public void release() {
		released = true;
		notifyAnimator();
	}

	private void notifyAnimator() {
		synchronized (animator) {
			animator.notifyAll();

		}
	}
}
