package show2D;

import main.Main;

/**
 * Shows Main.ObservedImageData, 8 bits a voxel: object voxels (nonzero) white on black.
 */
public class ObservedImageFrame extends SliceFrame {
	private static final long serialVersionUID = 1L;

	public ObservedImageFrame(int x, int y, int z, int bits, int size) {
		super("Observed image (" + x + " x " + y + " x " + z + ", " + bits + " bit, " + size + " voxels)",
				Main.ObservedImageData, x, y, z);
	}

	@Override
	protected int colour(byte value) {
		return value != 0 ? 0xFFFFFF : 0x000000;
	}
}
