package show2D;

import main.Main;

/**
 * Shows Main.XorImage, the overlap of the registered and the source image: red only in the
 * registered image (5), green only in the source (10), white in both (15), black background.
 */
public class ResultImageFrame extends SliceFrame {
	private static final long serialVersionUID = 1L;

	public ResultImageFrame(int x, int y, int z) {
		super("Result: red registered only, green source only, white both", Main.XorImage, x, y, z);
	}

	@Override
	protected int colour(byte value) {
		switch (value) {
		case 5:
			return 0xFF0000;
		case 10:
			return 0x00FF00;
		case 15:
			return 0xFFFFFF;
		default:
			return 0x000000;
		}
	}
}
